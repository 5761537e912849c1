package com.qualatra.funwalk;

import static com.qualatra.funwalk.TestSupport.follow;
import static com.qualatra.funwalk.TestSupport.menu;
import static com.qualatra.funwalk.TestSupport.prefs;
import static com.qualatra.funwalk.TestSupport.text;
import static com.qualatra.funwalk.TestSupport.type;
import static com.qualatra.funwalk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.qualatra.funwalk.activity.LoginActivity;
import com.qualatra.funwalk.activity.MainActivity;
import com.qualatra.funwalk.activity.RegisterActivity;
import com.qualatra.funwalk.activity.UserInfoActivity;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.indoormap.common.MD5;
import com.qualatra.stub.StubServer;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register, login, user info with points and rank. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final String DEMO = "demo@funwalk.example";

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void newUserRegistersLogsOnAndSeesPointsAndRank() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, 1);
		LoginActivity login = follow(main, LoginActivity.class);
		click(login, R.id.tv_register);
		RegisterActivity reg = follow(login, RegisterActivity.class);
		String name = "walker" + System.nanoTime() + "@funwalk.example";
		register(reg, name, "secret", "secret", "13912345678");
		waitFor("login to open", () -> shadowOf(reg).peekNextStartedActivity() != null);
		waitFor("30 points stored", () -> StubServer.account(name) != null && StubServer.account(name).optLong("point") == 30);
		assertEquals("13912345678", StubServer.account(name).getString("tel"));

		assertEquals(md5("secret"), prefs().getValue("AccountPassword")); // never the password itself
		login = follow(reg, LoginActivity.class);
		assertEquals(name, text(login, R.id.et_account));
		assertEquals("", text(login, R.id.et_password));
		type(login, R.id.et_password, "secret");
		click(login, R.id.btn_login);
		LoginActivity l = login;
		waitFor("user info to open", () -> shadowOf(l).peekNextStartedActivity() != null);
		assertUserInfo(follow(login, UserInfoActivity.class), name, 32, "Explorer");
	}

	@Test
	public void invalidRegistrationShowsItsMessageAndSendsNothing() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String name = "nobody" + System.nanoTime() + "@funwalk.example";
		register(reg, "nobody-at-funwalk", "secret", "secret", "");
		assertEquals("Please enter your e-mail address", ShadowToast.getTextOfLatestToast());
		register(reg, name, "secret", "secreT", "");
		assertEquals("The two passwords do not match", ShadowToast.getTextOfLatestToast());
		register(reg, name, "secret", "secret", "12345");
		assertEquals("Invalid mobile phone number", ShadowToast.getTextOfLatestToast());
		// a name the stand-in already has is refused; by the answer any earlier request would have landed too
		register(reg, DEMO, "secret", "secret", "");
		waitFor("the refusal", () -> "Registration failed".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(StubServer.account(name));
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordFailsAndRightPasswordShowsServerPoints() throws Exception {
		long points = StubServer.account(DEMO).getLong("point");
		prefs().putValue("AccountName", "earlier@funwalk.example"); // the account saved before
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_account, DEMO);
		type(login, R.id.et_password, "654321");
		click(login, R.id.btn_login);
		waitFor("the failure", () -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("earlier@funwalk.example", prefs().getValue("AccountName"));

		type(login, R.id.et_password, "123456");
		click(login, R.id.btn_login);
		waitFor("user info to open", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertUserInfo(follow(login, UserInfoActivity.class), DEMO, points + 2, "Expert");
		assertEquals(DEMO, prefs().getValue("AccountName"));
		assertEquals(md5("123456"), prefs().getValue("AccountPassword"));
	}

	@Test
	public void savedAccountLogsOnFromTheMainMenu() throws Exception {
		long points = StubServer.account(DEMO).getLong("point");
		prefs().putValue("AccountName", DEMO);
		prefs().putValue("AccountPassword", "123456"); // as an earlier version saved it
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, 1);
		waitFor("user info to open", () -> shadowOf((Activity) main).peekNextStartedActivity() != null);
		assertUserInfo(follow(main, UserInfoActivity.class), DEMO, points + 2, "Expert");
		assertEquals(md5("123456"), prefs().getValue("AccountPassword"));
	}

	private static void assertUserInfo(UserInfoActivity info, String name, long points, String rank) {
		assertEquals("Account: " + name, text(info, R.id.tv_account));
		assertEquals("Points: " + points, text(info, R.id.tv_point));
		assertEquals("Rank: " + rank, text(info, R.id.tv_rank));
	}

	private static void register(RegisterActivity reg, String mail, String psw, String confirm, String phone) {
		type(reg, R.id.et_account, mail);
		type(reg, R.id.et_password, psw);
		type(reg, R.id.et_password_confirm, confirm);
		type(reg, R.id.et_phone, phone);
		click(reg, R.id.btn_register);
	}

	private static String md5(String password) {
		return MD5.encode(password.getBytes(StandardCharsets.UTF_8));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}
}
