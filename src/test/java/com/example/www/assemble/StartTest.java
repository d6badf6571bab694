/*
 * Covers the way into the app. FirstActivity opens Setting on a fresh install, or else the login
 * screen that b.txt names, and Setting saves both files. The password login posts to check.php and
 * opens the menu, and a card tap on NFCActivity does the same by card id. Files are written with
 * AppTest.save, and started() takes the next activity the app launched, so each test checks that
 * intent and opens it only when it needs the next screen.
 */
package com.example.www.assemble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** Start-up, settings and both logins. */
public class StartTest extends AppTest {

    @Test
    public void freshInstallOpensSetting() {
        // Nothing has been saved yet, so the first start goes to Setting.
        Robolectric.buildActivity(FirstActivity.class).setup();
        assertEquals(Setting.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void firstStartOpensTheSavedLoginMode() throws Exception {
        // CARD_LOGIN opens MainActivity with the address as its url extra, and PASSWORD_LOGIN
        // opens Login.
        save(url("check.php"), CARD_LOGIN);
        Robolectric.buildActivity(FirstActivity.class).setup();
        Intent card = started();
        assertEquals(MainActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(url("check.php"), card.getStringExtra("url"));

        save(url("check.php"), PASSWORD_LOGIN);
        Robolectric.buildActivity(FirstActivity.class).setup();
        assertEquals(Login.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void settingSavesAddressAndModeAndOpensThatLogin() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        ((EditText) setting.findViewById(R.id.address)).setText(url("check.php"));
        ((Spinner) setting.findViewById(R.id.mode)).setSelection(1);
        setting.findViewById(R.id.save).performClick();
        assertTrue(setting.isFinishing());

        // Setting started FirstActivity, which in turn starts Login, and load reads back what
        // Setting wrote.
        open(started()); // FirstActivity, which opens the saved mode
        Login login = open(started());
        assertEquals(url("check.php"), login.load("a.txt"));
        assertEquals(PASSWORD_LOGIN, login.load("b.txt"));

        login.findViewById(R.id.setting).performClick();
        assertEquals(Setting.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void passwordLoginOpensTheMenu() throws Exception {
        save(url("check.php"), PASSWORD_LOGIN);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(url("check.php"), ((TextView) login.findViewById(R.id.Url2)).getText().toString());
        assertEquals(PASSWORD_LOGIN, ((TextView) login.findViewById(R.id.moshi)).getText().toString());
        ((EditText) login.findViewById(R.id.login_edtId)).setText("1001");
        ((EditText) login.findViewById(R.id.login_edtPwd)).setText("123456");
        // The reply to uid=1001&pwd=123456 reaches the menu unchanged as its result extra, as the
        // direct post shows.
        login.findViewById(R.id.login_btnLogin).performClick();

        Intent menu = started();
        assertEquals(OperationOption.class.getName(), menu.getComponent().getClassName());
        assertEquals(post("check.php", "uid=1001&pwd=123456"), menu.getStringExtra("result"));
        OperationOption options = open(menu);
        assertEquals("当前操作人员：张三", ((TextView) options.findViewById(R.id.nametext)).getText().toString());
        assertEquals("工号：1001", ((TextView) options.findViewById(R.id.numtext)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndLoginAgain() throws Exception {
        save(url("check.php"), PASSWORD_LOGIN);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edtId)).setText("1001");
        ((EditText) login.findViewById(R.id.login_edtPwd)).setText("wrong");
        login.findViewById(R.id.login_btnLogin).performClick();

        // A wrong password starts a new Login, finishes the old one and toasts the raw error
        // reply.
        assertEquals(Login.class.getName(), started().getComponent().getClassName());
        assertEquals("[\"Error: 工号或密码错误\"]", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void unreachableServerGivesTheLoginBack() throws Exception {
        save(url("check.php"), PASSWORD_LOGIN);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // With the server stopped the post fails. Login shows its form again, hides the bar and
        // toasts 登录错误, and the NFC reader then does the same with its card field and progress bar.
        server.stop(0);
        login.findViewById(R.id.login_btnLogin).performClick();
        await(() -> login.findViewById(R.id.login_linearLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.bar).getVisibility());
        assertEquals("登录错误", ShadowToast.getTextOfLatestToast());

        nfc(true);
        NFCActivity reader = open(tapped("04A1B2C3"));
        await(() -> reader.carCodeEditText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, reader.progressBar.getVisibility());
        assertEquals("登录错误", ShadowToast.getTextOfLatestToast());
    }

    // Android hands a tapped card to NFCActivity with this intent
    static Intent tapped(String cardId) throws Exception {
        // The hex text is turned into bytes, two digits a byte, so "04A1B2C3" becomes 0x04, 0xA1,
        // 0xB2 and 0xC3. This is the reverse of ByteArrayToHexString.
        byte[] id = new byte[cardId.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(cardId.substring(2 * i, 2 * i + 2), 16);
        }
        // createMockTag is a hidden platform method, so it is called through reflection. The tag
        // carries this id and no technologies.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, id, new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setClass(RuntimeEnvironment.getApplication(), NFCActivity.class)
                .putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    static void nfc(boolean on) {
        // Declaring the NFC feature lets getDefaultAdapter find an adapter, and on sets whether
        // that adapter reports itself enabled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        adapter.setEnabled(on);
    }

    @Test
    public void staffCardOpensItsOwnersMenu() throws Exception {
        save(url("check.php"), CARD_LOGIN);
        MainActivity card = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(url("check.php"), card.urlText.getText().toString());

        nfc(true);
        NFCActivity reader = open(tapped("04A1B2C3"));
        // While the card's login post runs, the reader hides the card field and shows the progress
        // bar.
        assertEquals(View.GONE, reader.carCodeEditText.getVisibility());
        assertEquals(View.VISIBLE, reader.progressBar.getVisibility());
        Intent menu = started();
        assertEquals(OperationOption.class.getName(), menu.getComponent().getClassName());
        // The card post gets the same menu reply as user 1001's password login, so card 04A1B2C3
        // belongs to that user.
        assertEquals(post("check.php", "uid=1001&pwd=123456"), menu.getStringExtra("result"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void unknownCardShowsTheErrorAndFinishes() throws Exception {
        save(url("check.php"), CARD_LOGIN);
        nfc(true);
        // DEADBEEF is not a registered card, so the reader toasts the card error reply and
        // finishes without starting any screen.
        NFCActivity reader = open(tapped("DEADBEEF"));
        await(reader::isFinishing);
        assertEquals("[\"Error: 未登记的员工卡\"]", ShadowToast.getTextOfLatestToast());
        assertEquals(null, app().peekNextStartedActivity());
    }

    @Test
    public void checkNfcSaysWhenThereIsNoNfc() throws Exception {
        save(url("check.php"), CARD_LOGIN);
        // With NFC off, the reader asks for it to be turned on. Once the hardware is declared
        // absent, it says the device has no NFC. These are the two branches of checkNfc.
        nfc(false);
        Robolectric.buildActivity(NFCActivity.class).setup();
        assertEquals("请在系统设置中打开NFC", ShadowToast.getTextOfLatestToast());

        ShadowNfcAdapter.setNfcHardwareExists(false);
        Robolectric.buildActivity(NFCActivity.class).setup();
        assertEquals("设备不支持NFC", ShadowToast.getTextOfLatestToast());
    }
}
