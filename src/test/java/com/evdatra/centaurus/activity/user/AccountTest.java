/*
 * Robolectric tests that drive the register, login, QQ login, find-password and change-password
 * screens against Backend's in-process store. Each test types into fields by id and clicks
 * buttons, then checks store rows, toasts, dialogs and SystemUtils state. Every test takes a fresh
 * number from newPhone, so rows left by earlier tests never match its queries, and it passes each
 * condition it must see to Backend.waitFor before asserting. Backend.settle runs after each test.
 */
package com.evdatra.centaurus.activity.user;

import static com.evdatra.centaurus.activity.user.AccountFixtures.logIn;
import static com.evdatra.centaurus.activity.user.AccountFixtures.newPhone;
import static com.evdatra.centaurus.activity.user.AccountFixtures.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.avos.avoscloud.AVOSCloud;
import com.evdatra.centaurus.Backend;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.server.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * This class never deletes rows, so store contents persist between its tests; that is why
	 * every query is keyed on a number unique to the test.
	 */
	private final Store db = Backend.get().store;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void settle() {
		// Runs after every test, whether it passed or failed.
		Backend.settle();
	}

	/**
	 * Sets the text directly, with no key events. An id missing from the layout gives
	 * NullPointerException, and a view that is not an EditText gives ClassCastException.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void registerWithTheSmsCodeLogsTheNewUserIn() {
		String phone = newPhone();
		// Taken before the click, so the wait below ends only when this click has added a record,
		// not on older ones.
		int records = db.count("smsRecords", s -> true);
		UserRegisterActivity a = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
		type(a, R.id.phoneOrMailEditText, phone);
		a.findViewById(R.id.getAuthCodeButton).performClick();
		Backend.waitFor(() -> db.count("smsRecords", s -> true) > records);
		String code = AVOSCloud.getLastSmsCode(phone);
		// the number is changed after the code was sent: the verified one is registered
		String other = newPhone();
		type(a, R.id.phoneOrMailEditText, other);
		type(a, R.id.nicknameEditText, "新人");
		type(a, R.id.passwordEditText, "secret1");
		type(a, R.id.repeatPasswordEditText, "secret1");

		// Any code other than the real one will do; picking between two values guarantees a
		// mismatch, because the real code cannot equal both of them.
		type(a, R.id.authCodeEditText, code.equals("000000") ? "111111" : "000000");
		a.findViewById(R.id.registerButton).performClick();
		Backend.waitFor(() -> "验证失败,请重新输入短信验证码.".equals(ShadowToast.getTextOfLatestToast()));
		// After the rejected code, no user may exist for the verified number.
		assertNull(db.first("users", u -> phone.equals(u.get("loginName"))));

		type(a, R.id.authCodeEditText, code);
		a.findViewById(R.id.registerButton).performClick();
		// Stored user info is the sign that registration and login have both finished.
		Backend.waitFor(() -> SystemUtils.getUserInfo(ctx) != null);
		Map<String, Object> user = db.first("users", u -> phone.equals(u.get("loginName")));
		assertEquals("secret1", user.get("password"));
		assertEquals(user.get("id"), SystemUtils.getUserID(ctx));
		assertEquals("新人", SystemUtils.getUserInfo(ctx).getNickName());
		// The number typed after the code was sent must not produce a row.
		assertNull(db.first("users", u -> other.equals(u.get("loginName"))));
		assertTrue(a.isFinishing());
	}

	@Test
	public void aTakenPhoneIsNotRegisteredTwice() {
		String phone = newPhone();
		// A row already holding this loginName makes the number taken.
		db.insert("users", Store.row("loginName", phone, "password", "first1"));
		UserRegisterActivity a = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
		type(a, R.id.phoneOrMailEditText, phone);
		a.findViewById(R.id.getAuthCodeButton).performClick();
		// The number is fresh, so any code stored for it must come from this click.
		Backend.waitFor(() -> AVOSCloud.getLastSmsCode(phone) != null);
		type(a, R.id.authCodeEditText, AVOSCloud.getLastSmsCode(phone));
		type(a, R.id.nicknameEditText, "又来");
		type(a, R.id.passwordEditText, "second2");
		type(a, R.id.repeatPasswordEditText, "second2");
		a.findViewById(R.id.registerButton).performClick();
		Backend.waitFor(() -> "该账号已注册".equals(ShadowToast.getTextOfLatestToast()));
		// Exactly the pre-existing row remains, and id 0 is what these tests read as nobody signed
		// in.
		assertEquals(1, db.count("users", u -> phone.equals(u.get("loginName"))));
		assertEquals(0, SystemUtils.getUserID(ctx));
	}

	@Test
	public void loginKeepsTheUserAndItsInfo() {
		String phone = newPhone();
		int id = (Integer) db.insert("users", Store.row("loginName", phone, "password", "pass12", "nickName", "老用户")).get("id");
		UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(a, R.id.phoneOrMailEditText, phone);
		type(a, R.id.passwordEditText, "pass12");
		a.findViewById(R.id.loginButton).performClick();
		Backend.waitFor(() -> SystemUtils.getUserInfo(ctx) != null);
		assertEquals(id, SystemUtils.getUserID(ctx));
		assertEquals(phone, SystemUtils.getUserLoginName(ctx));
		assertEquals("老用户", SystemUtils.getUserInfo(ctx).getNickName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginRefusesAnEmptyFieldAndAWrongPassword() {
		String phone = newPhone();
		db.insert("users", Store.row("loginName", phone, "password", "pass12"));
		UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		EditText name = (EditText) a.findViewById(R.id.phoneOrMailEditText);
		EditText pwd = (EditText) a.findViewById(R.id.passwordEditText);
		// Five digits fails the format check inside the click itself, so the error is asserted
		// without waiting.
		name.setText("12345");
		a.findViewById(R.id.loginButton).performClick();
		assertEquals("请输入正确的手机号或邮箱地址", name.getError().toString());

		name.setText(phone);
		a.findViewById(R.id.loginButton).performClick();
		// With a valid name, an empty password is the next check to fail.
		assertEquals("请输入密码!", pwd.getError().toString());

		pwd.setText("wrong1");
		a.findViewById(R.id.loginButton).performClick();
		// A wrong password is reported by a dialog, not a field error. The wait requires the
		// dialog to exist and to be showing, because getLatestDialog may return null before then.
		Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("账号或密码错误", ((TextView) dialog.findViewById(R.id.msgTextView)).getText().toString());
		assertEquals(0, SystemUtils.getUserID(ctx));
		// The screen stays open after a failed login.
		assertTrue(!a.isFinishing());
	}

	@Test
	public void thirdPartyLoginMakesOneUserPerPlatformAccount() {
		// The qq prefix keeps the platform id apart from any phone loginName while staying unique
		// per run.
		String qqId = "qq" + newPhone();
		ShareSDK.setTestUser(QQ.NAME, qqId, "企鹅", Backend.get().base() + "/files/qq.png");
		try {
			// Two logins with the same QQ account; the count of 1 below shows the second login
			// reused the first one's row.
			for (int i = 0; i < 2; i++) {
				UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
				a.findViewById(R.id.loginForQQButton).performClick();
				// Each pass waits for its own screen to close before the next begins, so the two
				// logins never overlap.
				Backend.waitFor(() -> a.isFinishing());
			}
			assertEquals(1, db.count("users", u -> qqId.equals(u.get("thirdPartyId"))));
			Map<String, Object> user = db.first("users", u -> qqId.equals(u.get("thirdPartyId")));
			assertEquals("企鹅", user.get("nickName"));
			assertEquals(user.get("id"), SystemUtils.getUserID(ctx));
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		} finally {
			// Clears the test user even if an assertion fails, so later tests do not log in
			// through QQ as this user.
			ShareSDK.setTestUser(QQ.NAME, null, null, null);
		}
	}

	@Test
	public void findPasswordBySmsCodeSetsANewOne() {
		String phone = newPhone();
		int id = (Integer) db.insert("users", Store.row("loginName", phone, "password", "lost12")).get("id");
		FindPassActivity find = Robolectric.buildActivity(FindPassActivity.class).setup().get();
		type(find, R.id.phoneEditText, phone);
		// The same button sends the code and then submits it once a code is typed, so all three
		// clicks use it.
		View button = find.findViewById(R.id.getAuthCodeButton);
		button.performClick();
		Backend.waitFor(() -> AVOSCloud.getLastSmsCode(phone) != null);
		String code = AVOSCloud.getLastSmsCode(phone);
		type(find, R.id.authCodeEditText, code.equals("000000") ? "111111" : "000000");
		button.performClick();
		// This expected toast lacks the trailing full stop that the register screen's failure
		// toast has.
		Backend.waitFor(() -> "验证失败,请重新输入短信验证码".equals(ShadowToast.getTextOfLatestToast()));

		type(find, R.id.authCodeEditText, code);
		button.performClick();
		// The started intent is handed to buildActivity, so the modify screen gets it with its
		// extras.
		Intent next = Backend.nextStarted();
		assertEquals(UserModifyPasswordActivity.class.getName(), next.getComponent().getClassName());
		UserModifyPasswordActivity modify = Robolectric.buildActivity(UserModifyPasswordActivity.class, next).setup().get();
		// Reached from find-password, the modify screen hides the old-password field.
		assertEquals(View.GONE, modify.findViewById(R.id.modifypwd_oldpwd).getVisibility());
		type(modify, R.id.modifypwd_newpwd, "found12");
		type(modify, R.id.modifypwd_repeatpwd, "found12");
		withText(modify.getWindow().getDecorView(), "提交").performClick();
		// Waits for the stored password and then for the screen to close; either order of the two
		// events passes.
		Backend.waitFor(() -> "found12".equals(db.get("users", id).get("password")));
		Backend.waitFor(() -> modify.isFinishing());
	}

	@Test
	public void changePasswordNeedsTheOldOne() throws Exception {
		String phone = newPhone();
		// The change-password screen checks the old password against a signed-in user, so this
		// user is logged in first.
		int id = logIn(Store.row("loginName", phone, "password", "old123"));
		UserModifyPasswordActivity a = Robolectric.buildActivity(UserModifyPasswordActivity.class).setup().get();
		View submit = withText(a.getWindow().getDecorView(), "提交");
		type(a, R.id.modifypwd_oldpwd, "old123");
		type(a, R.id.modifypwd_newpwd, "new1");
		type(a, R.id.modifypwd_repeatpwd, "new1");
		submit.performClick();
		// new1 has four characters, below the six-character minimum, so the error appears within
		// the click.
		assertEquals("密码不能小于6位", ((EditText) a.findViewById(R.id.modifypwd_newpwd)).getError().toString());

		type(a, R.id.modifypwd_oldpwd, "guess1");
		type(a, R.id.modifypwd_newpwd, "new123");
		type(a, R.id.modifypwd_repeatpwd, "new123");
		submit.performClick();
		Backend.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong old password leaves the stored one unchanged.
		assertEquals("old123", db.get("users", id).get("password"));

		// Only the old password is retyped; the new and repeat fields still hold new123.
		type(a, R.id.modifypwd_oldpwd, "old123");
		submit.performClick();
		Backend.waitFor(() -> "new123".equals(db.get("users", id).get("password")));
		Backend.waitFor(() -> a.isFinishing());
		// the passwords go in the body, never in the URL
		assertEquals(0, db.count("requests", r -> "api_updatePwd".equals(r.get("endpoint")) && r.get("query") != null));
	}
}
