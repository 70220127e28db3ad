/*
 * Checks the codes HttpResDataService.commonParse returns from an HTTP status, a reply body and a
 * caller tag. Transport failures give negative codes, and replies it cannot use give 2 or 3.
 * Business codes pass through only for some tags, and the other tested cases give 1. reply builds
 * a body with result, message and data fields.
 */
package service;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.ConfigHelper;
import utils.HttpUtil;

/** The result codes the calling screens switch on. */
@RunWith(RobolectricTestRunner.class)
public class AccountsHttpResDataServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private static String reply(String result, String data) {
		return "{\"result\":\"" + result + "\",\"message\":\"m\",\"data\":" + data + "}";
	}

	@Test
	public void transportFailuresKeepTheirCodes() {
		HttpUtil http = new HttpUtil(app);
		int status = http.httpReq("post", "no-scheme/sport/api/device_check", "watchId=1");
		// A URL without a scheme yields -2 and leaves the response text empty.
		assertEquals(-2, new HttpResDataService(app).commonParse(status, http.httpResponseResult, "18"));
		assertEquals("", http.httpResponseResult);
		status = http.httpReq("post", "http://localhost:9/none", "watchId=1"); // nothing listens there
		assertEquals(-4, new HttpResDataService(app).commonParse(status, http.httpResponseResult, "18"));
		// Status 500 with an empty body gives -1, a reply missing message and data gives 2, and
		// text holding the field names without being JSON gives 3.
		assertEquals(-1, new HttpResDataService(app).commonParse(500, "", "18"));
		assertEquals(2, new HttpResDataService(app).commonParse(200, "{\"result\":\"0\"}", "18"));
		assertEquals(3, new HttpResDataService(app).commonParse(200, "\"result\" \"message\" \"data\"", "18"));
	}

	@Test
	public void businessCodesPassOnlyWhereTheCallerWaitsForThem() {
		HttpResDataService s = new HttpResDataService(app);
		assertEquals(7789, s.commonParse(200, reply("7789", "\"\""), "18"));
		assertEquals(7795, s.commonParse(200, reply("7795", "\"\""), "4"));
		assertEquals(7784, s.commonParse(200, reply("7784", "\"\""), "5"));
		// Tag "3" does not pass 7794 back and returns 1, yet getResultCode still holds the raw
		// "7794".
		assertEquals(1, s.commonParse(200, reply("7794", "\"\""), "3"));
		assertEquals("7794", s.getResultCode());
		assertEquals(1, s.commonParse(200, reply("7784", "\"\""), "200"));
	}

	@Test
	public void boundElsewhereStoresTheOwnersEmail() {
		HttpResDataService s = new HttpResDataService(app);
		// Result 0 returns 0 and stores data.email under OTHER_BINDEMAIL_ITEM; with tag "4", 7782
		// stores the email the same way and returns its own code.
		assertEquals(0, s.commonParse(200, reply("0", "{\"email\":\"owner@example.com\"}"), "18"));
		assertEquals("owner@example.com", ConfigHelper.getSharePref(app, "setting", "OTHER_BINDEMAIL_ITEM", 1));
		assertEquals(7782, s.commonParse(200, reply("7782", "{\"email\":\"other@example.com\"}"), "4"));
		assertEquals("other@example.com", ConfigHelper.getSharePref(app, "setting", "OTHER_BINDEMAIL_ITEM", 1));
	}
}
