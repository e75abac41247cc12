/*
 * Drives the account jobs end to end under Robolectric. Each test starts MainActivity through
 * TestHost and taps into the personal tab. Robolectric only records the intent a click starts, so
 * the test builds the next activity from that intent itself. Private helpers open the account or
 * profile screen, fetch a fragment's dialog by tag once it exists, read view text, and check the
 * HTTP session's cookie store by reflection. Server replies are polled for with TestHost.waitFor
 * rather than asserted right after the click.
 */
package com.synotix.lafdict.ui.account;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brilefen.http.HttpSession;
import com.synotix.lafdict.R;
import com.synotix.lafdict.StandInServer;
import com.synotix.lafdict.TestHost;
import com.synotix.lafdict.services.LafdictDataManager;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 18-22: register, log in, profile, log out, delete the account, from the personal tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Casts unchecked, so it works on any TextView subclass (labels, buttons, edit fields) and
     * throws ClassCastException for other views.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static boolean hasSessionCookie(LafdictServices services) {
        try {
            // getDeclaredMethod only finds methods declared on LafdictDataManager itself, so the
            // lookup is made on that class, not on the runtime class of services, and the method
            // is made accessible before the call.
            Method getHttp = LafdictDataManager.class.getDeclaredMethod("getHttp");
            getHttp.setAccessible(true);
            // True when any stored cookie is named exactly "sessionid"; domain, path and expiry
            // are not looked at.
            return ((HttpSession) getHttp.invoke(services)).getCookieManager().getCookieStore().getCookies()
                    .stream().anyMatch(c -> c.getName().equals("sessionid"));
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, including an exception thrown inside getHttp, becomes a test
            // failure instead of a checked exception callers would have to declare.
            throw new AssertionError(e);
        }
    }

    /** The personal tab's "my information" row, opened while logged in. */
    private static MyProfileActivity openMyProfile(MainActivity main) {
        // Switches to the personal tab before tapping the row. The caller must already be logged
        // in, or the row leads to AccountActivity and the class check below fails.
        main.findViewById(R.id.imgSettingsTab).performClick();
        main.findViewById(R.id.lblMyInformation).performClick();
        // Consumes one recorded intent from the shadow; it returns null when the click started
        // nothing.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyProfileActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its fragments
        // and views exist when it is returned.
        return Robolectric.buildActivity(MyProfileActivity.class, intent).setup().get();
    }

    /**
     * T is chosen by the caller's assignment, so a wrong type shows up as ClassCastException at
     * the call site. Only dialogs shown through the host fragment's child fragment manager are
     * found.
     */
    private static <T extends DialogFragment> T dialog(Fragment host, String tag) {
        TestHost.waitFor(() -> host.getChildFragmentManager().findFragmentByTag(tag) != null);
        @SuppressWarnings("unchecked")
        T dialog = (T) host.getChildFragmentManager().findFragmentByTag(tag);
        return dialog;
    }

    /** Taps the personal tab's login button and runs the account screen it opens. */
    private static AccountActivity openAccount(MainActivity main) {
        // Like openMyProfile, the personal tab is selected first so the login button tapped is the
        // one on that page.
        main.findViewById(R.id.imgSettingsTab).performClick();
        main.findViewById(R.id.btnLogin).performClick();
        return Robolectric.buildActivity(AccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void registerWithPhoneAndSmsCode() throws Exception {
        MainActivity main = TestHost.startMain(false);
        AccountActivity account = openAccount(main);
        View page = TestHost.fragment(account, RegisterFragment.class).getView();
        // A fresh number per run keeps registration from colliding with a user made by an earlier
        // test.
        String telephone = TestHost.freshTelephone();
        ((EditText) page.findViewById(R.id.txtTelephone)).setText(telephone);
        // Binding port 0 on loopback picks a free port. Closing the socket at the end of the try
        // leaves nothing listening there, so the proxy set to it makes the next request fail to
        // connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            main.getLafdictServices().setHttpProxyPort(closed.getLocalPort());
        }
        page.findViewById(R.id.btnSendSmsCode).performClick();
        TestHost.waitFor(() -> text(page.findViewById(R.id.lblMessage)).equals("不能连接到服务器。请重试。"));
        // After a failed send the button keeps its label, so the countdown only starts when the
        // code was actually sent.
        assertEquals("发送验证码", text(page.findViewById(R.id.btnSendSmsCode)));
        // Points the proxy back at the working server before the second attempt.
        main.getLafdictServices().setHttpProxyPort(StandInServer.acceleratorPort(main));
        page.findViewById(R.id.btnSendSmsCode).performClick();
        // The first tick shown after a successful send is 59 seconds, and the button stays
        // disabled while it counts.
        TestHost.waitFor(() -> text(page.findViewById(R.id.btnSendSmsCode)).equals("59秒"));
        assertFalse(page.findViewById(R.id.btnSendSmsCode).isEnabled());
        // Advances the paused main looper's clock by 61 seconds, more than the countdown that
        // started at 59, so the button returns to its label and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("发送验证码", text(page.findViewById(R.id.btnSendSmsCode)));
        assertTrue(page.findViewById(R.id.btnSendSmsCode).isEnabled());
        ((EditText) page.findViewById(R.id.txtSmsCode)).setText(TestHost.smsCode(telephone));
        page.findViewById(R.id.btnRegister).performClick();
        // Asserted without waiting: registering without accepting the license is refused on the
        // spot, before any request goes out.
        assertEquals("注册欢乐词典需要同意用户协议。", text(page.findViewById(R.id.lblMessage)));

        page.findViewById(R.id.chkAcceptLicense).performClick();
        page.findViewById(R.id.btnRegister).performClick();
        // A successful registration finishes AccountActivity, and the main screen then shows the
        // new profile.
        TestHost.waitFor(account::isFinishing);
        assertEquals(telephone, main.getLafdictServices().getMyProfile().getUsername());
        // The default nickname is a fixed prefix plus the telephone from index 7; for an 11-digit
        // number such as 13800001234, substring(7) is "1234".
        assertEquals("用户" + telephone.substring(7), text(main.findViewById(R.id.txtNickname)));
    }

    @Test
    public void loginWithPasswordAfterAWrongOne() throws Exception {
        MainActivity main = TestHost.startMain(false);
        AccountActivity account = openAccount(main);
        // The register page's login button moves the account pager to item 0, where the login page
        // sits.
        TestHost.fragment(account, RegisterFragment.class).getView().findViewById(R.id.btnLogin).performClick();
        assertEquals(0, ((ViewPager) account.findViewById(R.id.pagerAccount)).getCurrentItem());

        View page = TestHost.fragment(account, LoginFragment.class).getView();
        ((EditText) page.findViewById(R.id.txtUsername)).setText("alice");
        ((EditText) page.findViewById(R.id.txtPassword)).setText("wrong");
        page.findViewById(R.id.btnLogin).performClick();
        TestHost.waitFor(() -> text(page.findViewById(R.id.lblMessage)).equals("错误的用户名或者密码。"));
        // A rejected password leaves the services logged out.
        assertFalse(main.getLafdictServices().isLogin());

        ((EditText) page.findViewById(R.id.txtPassword)).setText("alice123");
        page.findViewById(R.id.btnLogin).performClick();
        TestHost.waitFor(account::isFinishing);
        assertEquals("登录成功。", ShadowToast.getTextOfLatestToast());
        assertEquals("爱丽丝", text(main.findViewById(R.id.txtNickname)));
        // A successful login remembers the username in the "login" preferences.
        assertEquals("alice", main.getSharedPreferences("login", Context.MODE_PRIVATE).getString("username", ""));
    }

    @Test
    public void loginGatedActionResumesAfterLogin() throws Exception {
        MainActivity main = TestHost.startMain(false);
        // Logged out, the gated action records an AccountActivity intent instead of opening the
        // profile, and the next assertion proves it recorded only that one.
        main.showMyInformation();
        assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
        // After logging in, the held action runs and the profile screen's intent appears, without
        // a second tap.
        TestHost.login(main, "carol", "carol123");
        assertEquals(MyProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileChangesAvatarNicknameGenderAndBirthday() throws Exception {
        MainActivity main = TestHost.startMain(false);
        Profile me = TestHost.registerNewUser(main);
        MyProfileActivity activity = openMyProfile(main);
        MyProfileFragment profilePage = TestHost.fragment(activity, MyProfileFragment.class);
        View page = profilePage.getView();
        assertEquals(me.getNickname(), text(page.findViewById(R.id.txtNickname)));

        // The URL is taken before the upload so the change can be detected on the same Profile
        // object.
        String avatar = me.getFullAvatarUrl();
        page.findViewById(R.id.lblAvatar).performClick();
        // Supplies a 120 by 120 picture to the picker the avatar row opened.
        TestHost.pickPicture(activity, 120, 120);
        TestHost.waitFor(() -> "上传头像成功。".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(avatar, me.getFullAvatarUrl());

        page.findViewById(R.id.txtNickname).performClick();
        assertEquals("修改用户名", text(activity.findViewById(R.id.lblHeadline)));
        View nicknamePage = TestHost.fragment(activity, ChangeNicknameFragment.class).getView();
        EditText txtNewNickname = nicknamePage.findViewById(R.id.txtNewNickname);
        // An empty nickname is rejected with a message and nothing is saved.
        txtNewNickname.setText("");
        nicknamePage.findViewById(R.id.btnSave).performClick();
        TestHost.waitFor(() -> text(nicknamePage.findViewById(R.id.lblMessage)).equals("昵称不能为空。"));
        // Builds a unique nickname from a prefix plus the username from index 4.
        String nickname = "新" + me.getUsername().substring(4);
        txtNewNickname.setText(nickname);
        nicknamePage.findViewById(R.id.btnSave).performClick();
        TestHost.waitFor(() -> text(page.findViewById(R.id.txtNickname)).equals(nickname));
        assertEquals("修改用户名成功。", ShadowToast.getTextOfLatestToast());
        // After saving, the profile screen's pager is back at item 0.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pagerAbout)).getCurrentItem());

        page.findViewById(R.id.lblGender).performClick();
        AlertDialog gender = (AlertDialog) dialog(profilePage, "change_gender").getDialog();
        // Position 1 is the second gender option. The label then shows that gender, and the stored
        // code is "F".
        gender.getListView().performItemClick(null, 1, 1);
        gender.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> text(page.findViewById(R.id.txtGender)).equals("女性"));

        page.findViewById(R.id.lblBirthday).performClick();
        DatePickerDialog birthday = (DatePickerDialog) dialog(profilePage, "change_birthday").getDialog();
        // DatePicker months are zero-based, so month 4 is May and the label reads 1990-05-06.
        birthday.updateDate(1990, 4, 6);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> text(page.findViewById(R.id.txtBirthday)).equals("1990-05-06"));
        // Checked on the Profile returned at registration, so the gender change must reach that
        // same object.
        assertEquals("F", me.getGender());
    }

    @Test
    public void logoutLeavesTheLoggedOutState() throws Exception {
        MainActivity main = TestHost.startMain(false);
        LafdictServices services = main.getLafdictServices();
        TestHost.login(main, "bob", "bob123");
        // Precondition: logging in stored a session cookie.
        assertTrue(hasSessionCookie(services));
        MyProfileActivity activity = openMyProfile(main);
        TestHost.fragment(activity, MyProfileFragment.class).getView().findViewById(R.id.btnLogout).performClick();
        // The logout click finishes the profile screen at once and clears the profile without
        // waiting.
        assertTrue(activity.isFinishing());
        assertNull(services.getMyProfile());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
        // The session id is not kept in the "login" preferences.
        assertFalse(main.getSharedPreferences("login", Context.MODE_PRIVATE).contains("sessionid"));
        // Cookie removal is polled for rather than asserted right after the click.
        TestHost.waitFor(() -> !hasSessionCookie(services));
    }

    @Test
    public void deleteTheAccountAfterTypingTheConfirmation() throws Exception {
        MainActivity main = TestHost.startMain(false);
        LafdictServices services = main.getLafdictServices();
        String username = TestHost.registerNewUser(main).getUsername();
        MyProfileActivity activity = openMyProfile(main);
        MyProfileFragment profilePage = TestHost.fragment(activity, MyProfileFragment.class);
        // The first pass types a confirmation the dialog does not accept, and the user stays
        // logged in. The second pass types the accepted one and the account is deleted.
        for (String typed : new String[]{"好", "好的"}) {
            profilePage.getView().findViewById(R.id.lblSuicide).performClick();
            AlertDialog confirm = (AlertDialog) dialog(profilePage, "confirm_to_suicide").getDialog();
            ((EditText) findEditText(confirm.getWindow().getDecorView())).setText(typed);
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each pass waits for the dialog to go, so the next pass finds a newly shown one, not
            // the old fragment.
            TestHost.waitFor(() -> profilePage.getChildFragmentManager().findFragmentByTag("confirm_to_suicide") == null);
            // Logged in after "好", logged out after "好的".
            assertEquals(typed.equals("好"), services.isLogin());
        }
        assertTrue(activity.isFinishing());
        assertEquals("注销成功。", ShadowToast.getTextOfLatestToast());
        TestHost.waitFor(() -> !hasSessionCookie(services));
        // The deleted username no longer appears in the score ranking the server returns.
        assertTrue(TestHost.await(services.loadHotRanking("score")).stream().noneMatch(u -> username.equals(u.getUsername())));
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private static View findEditText(View view) {
        if (view instanceof EditText) {
            return view;
        }
        // The instanceof test in the loop condition makes a leaf view run zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
