/*
 * Builds an entity object for a message read from a session input buffer. The value the length
 * strategy gives for the message picks one of three stream wrappers over the buffer, along with
 * the flag and length set on the entity. The values found under Content-Type and Content-Encoding
 * are then passed on.
 */
package http.entity;

import androidx.core.app.w_2;

import com.elvalio.http.ProtocolException;
import com.elvalio.http.entity.d_2;
import com.elvalio.http.l;

import n3.e_2;
import n3.j_2;

import o3.c_2;

@Deprecated
public final class EntityReader {
    private final d_2 lengthStrategy;

    public EntityReader(androidx.core.util.b_2 strategy) {
        this.lengthStrategy = strategy;
    }

    public final com.elvalio.http.entity.b_2 readEntity(c_2 inputBuffer, l message) throws ProtocolException {
        w_2.i("Session input buffer", inputBuffer);
        w_2.i("HTTP message", message);
        com.elvalio.http.entity.b_2 entity = new com.elvalio.http.entity.b_2();
        // Only -2 and -1 are special; any other value, e.g. 500, goes to m(500) and to e_2
        // together with the buffer.
        long length = this.lengthStrategy.a(message);
        if (length == -2) {
            entity.c(true);
            entity.m(-1);
            entity.i(new n3.c_2(inputBuffer));
        } else {
            entity.c(false);
            if (length != -1) {
                entity.m(length);
                entity.i(new e_2(inputBuffer, length));
            } else {
                entity.m(-1);
                entity.i(new j_2(inputBuffer));
            }
        }
        com.elvalio.http.d_2 contentType = message.n("Content-Type");
        // Null lookups are skipped, so h and e are called only for headers that are present.
        if (contentType != null) {
            entity.h(contentType);
        }
        com.elvalio.http.d_2 contentEncoding = message.n("Content-Encoding");
        if (contentEncoding != null) {
            entity.e(contentEncoding);
        }
        return entity;
    }
}
