package app.form;

import com.elvalio.http.entity.ContentType;
import com.elvalio.http.entity.StringEntity;

import java.nio.charset.Charset;
import java.util.ArrayList;

import charsets.HttpCharsets;

import urlencoding.FormUrlEncoder;

public final class UrlEncodedFormEntity extends StringEntity
{
  public UrlEncodedFormEntity(final ArrayList parameters, final Charset charset) {
    // A null charset falls back to the default for encoding, while the content type receives
    // charset as passed.
    super(FormUrlEncoder.format(parameters, (charset != null) ? charset : HttpCharsets.DEFAULT_CONTENT_CHARSET), ContentType.create("application/x-www-form-urlencoded", charset));
  }
}
