/*
 * Writes an entity's content to a session output buffer. The value the length strategy gives for
 * the message (-2, -1 or anything else) picks one of three OutputStream wrappers; the entity
 * writes into it and the stream is then closed.
 */
package http.entity;

import androidx.core.app.w_2;

import com.elvalio.http.ProtocolException;
import com.elvalio.http.entity.d_2;
import com.elvalio.http.i_2;

import java.io.IOException;
import java.io.OutputStream;

import n3.f_2;
import n3.k_2;

@Deprecated
public final class EntityWriter {
    private final d_2 lengthStrategy;

    public final void writeEntity(o3.d_2 outputBuffer, p3.a_2 message, i_2 entity) throws ProtocolException, IOException {
        w_2.i("Session output buffer", outputBuffer);
        w_2.i("HTTP entity", entity);
        long length = this.lengthStrategy.a(message);
        OutputStream outputStream = length == -2 ? new n3.d_2(outputBuffer) : length == -1 ? new k_2(outputBuffer) : new f_2(outputBuffer, length);
        entity.a(outputStream);
        // Close runs only when entity.a returns normally; an exception thrown while writing skips
        // it.
        outputStream.close();
    }

    public EntityWriter(g4.a_2 strategy) {
        this.lengthStrategy = strategy;
    }
}
