/*
 * String entity whose body is the parameters encoded as form data with the given charset, or with
 * HTTP.DEF_CONTENT_CHARSET when that is null; the content type carries the charset argument as
 * passed.
 */
package app.form;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

import java.nio.charset.Charset;
import java.util.ArrayList;

public final class UrlEncodedFormEntity extends StringEntity
{
  public UrlEncodedFormEntity(final ArrayList parameters, final Charset charset) {
    super(URLEncodedUtils.format(parameters, (charset != null) ? charset : HTTP.DEF_CONTENT_CHARSET), ContentType.create("application/x-www-form-urlencoded", charset));
  }
}
