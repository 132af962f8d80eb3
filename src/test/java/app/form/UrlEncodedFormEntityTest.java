/*
 * Checks that the form entity encodes its pairs in the charset it is given and names that charset
 * in its content type.
 */
package app.form;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class UrlEncodedFormEntityTest {

	@Test
	public void contentIsThePairsEncodedInTheGivenCharset() throws Exception {
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("name", "Zoë & Co"));
		pairs.add(new BasicNameValuePair("amount", "10=5+5"));
		UrlEncodedFormEntity utf8 = new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
		assertEquals("name=Zo%C3%AB+%26+Co&amount=10%3D5%2B5", EntityUtils.toString(utf8));
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", utf8.getContentType().getValue());
		UrlEncodedFormEntity latin1 = new UrlEncodedFormEntity(pairs, StandardCharsets.ISO_8859_1);
		// ISO-8859-1 stores "ë" as the single byte %EB where UTF-8 needs the two bytes %C3%AB; the
		// ASCII parts, including the escaped "&", "=" and "+", encode the same under both.
		assertEquals("name=Zo%EB+%26+Co&amount=10%3D5%2B5", EntityUtils.toString(latin1));
	}
}
