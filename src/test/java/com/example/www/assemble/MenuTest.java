/*
 * Drives the menu screens with the reply to a password login from the back end that AppTest
 * starts. menu saves the login address and mode, posts uid 1001 with password 123456, and opens
 * OperationOption with the reply as its result extra. tap clicks a list entry and opens the
 * activity it started. scan sends the broadcast the scan screens listen for, and type fills the
 * barcode field and presses submit. Replies arrive on worker threads, so checks wait with await or
 * awaitShown, and some tests wait for those threads to end so no post outlives the test.
 */
package com.example.www.assemble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The menus and the scan screens, from the menu of a password login. */
public class MenuTest extends AppTest {
    /**
     * The scan screens show this text when submit is pressed on an empty field.
     */
    static final String EMPTY = "输入条码不能为空，请重新输入";

    // The menu screen on the back end's reply to a password login
    OperationOption menu() throws Exception {
        save(url("check.php"), PASSWORD_LOGIN);
        return open(new Intent(RuntimeEnvironment.getApplication(), OperationOption.class)
                .putExtra("result", post("check.php", "uid=1001&pwd=123456")));
    }

    static ListView list(Activity menu) {
        return (ListView) menu.findViewById(R.id.listView);
    }

    // Taps the menu entry and opens the screen that it starts
    <T extends Activity> T tap(Activity menu, int position) throws Exception {
        list(menu).performItemClick(null, position, position);
        return open(started());
    }

    // A read of the scanner device, as it reaches the app
    static void scan(String code) {
        // length is the string length, which equals the byte count only for single-byte characters
        // such as the ASCII codes used here. Idling the main looper delivers the broadcast to the
        // registered receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("scan.rcv.message")
                .putExtra("barocode", code.getBytes()).putExtra("length", code.length())
                .putExtra("barcodeType", (byte) 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.barcode)).setText(code);
        screen.findViewById(R.id.submit).performClick();
    }

    static String shown(Activity screen) {
        return ((TextView) screen.findViewById(R.id.context)).getText().toString();
    }

    static void awaitShown(Activity screen, String text) {
        await(() -> shown(screen).contains(text));
    }

    // The query of the menu's code "1" for that order
    String query(String order) throws Exception {
        // Each call logs in again and opens a fresh menu, then the query entry (position 0, code
        // "1"). It waits for "部件", which the reply contains only for an order the back end knows.
        Scan scan = tap(menu(), 0);
        type(scan, order);
        awaitShown(scan, "部件");
        return shown(scan);
    }

    @Test
    public void menuShowsItsEntriesAndOpensThemByCode() throws Exception {
        OperationOption menu = menu();
        assertEquals("当前操作人员：张三", ((TextView) menu.findViewById(R.id.nametext)).getText().toString());
        assertEquals("工号：1001", ((TextView) menu.findViewById(R.id.numtext)).getText().toString());
        assertEquals(6, list(menu).getCount());
        assertEquals("装配单查询", list(menu).getItemAtPosition(0));

        // Each row holds a position, the expected class and the expected fun extra. Position 1
        // opens Scan2 with no fun. Position 4 is left out because it opens the submenu, which the
        // next test covers.
        Object[][] codes = {{0, Scan.class, "1"}, {1, Scan2.class, null}, {2, Scan.class, "3"},
                {3, Scan3.class, "3"}, {5, Scan4.class, "6"}};
        for (Object[] code : codes) {
            // started() takes the intent off the queue, so each pass sees only the activity its
            // own click started.
            list(menu).performItemClick(null, (Integer) code[0], 0);
            Intent intent = started();
            assertEquals(((Class<?>) code[1]).getName(), intent.getComponent().getClassName());
            assertEquals(code[2], intent.getStringExtra("fun"));
            assertEquals("1001", intent.getStringExtra("CardNum"));
        }
        Scan scan = tap(menu, 0);
        assertEquals("装配单查询", ((TextView) scan.findViewById(R.id.textView2)).getText().toString());
        assertEquals(url("query.php"), ((TextView) scan.findViewById(R.id.textView4)).getText().toString());
        assertEquals("请扫描装配单号", shown(scan));
        assertEquals("当前操作人员：张三", ((TextView) scan.findViewById(R.id.nametext2)).getText().toString());

        menu.findViewById(R.id.close).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void codeFiveOpensTheSubmenuWhichDispatchesTheSameWay() throws Exception {
        // Position 4 is code "5". It posts id=fun5 to check_ok_2.php and passes the reply on as
        // the submenu's result, which the assert compares with a direct post.
        list(menu()).performItemClick(null, 4, 0);
        Intent submenu = started();
        assertEquals(post("check_ok_2.php", "id=fun5"), submenu.getStringExtra("result"));
        Oo2 oo2 = open(submenu);
        assertEquals("当前操作人员：张三", ((TextView) oo2.findViewById(R.id.nametext)).getText().toString());
        assertEquals("查询", list(oo2).getItemAtPosition(0));

        Scan scan = tap(oo2, 0);
        assertEquals("1", scan.getIntent().getStringExtra("fun"));
        assertEquals("1001", scan.getIntent().getStringExtra("CardNum"));
        // Position 3 of the submenu opens Oo2 again with the same result, so the submenu can open
        // itself.
        Oo2 again = tap(oo2, 3);
        assertEquals(submenu.getStringExtra("result"), again.getIntent().getStringExtra("result"));
    }

    // Scan with fun "1" and Scan4 show the reply to a scanned or a typed barcode
    static void queries(Activity screen) {
        // A001 arrives as a scanner broadcast and A002 as typed text, and each reply is awaited by
        // the part name it contains. The empty input is checked at once because it makes no post.
        scan("A001");
        awaitShown(screen, "左前门总成");
        type(screen, "A002");
        awaitShown(screen, "后桥总成");
        type(screen, "");
        assertEquals(EMPTY, shown(screen));
    }

    @Test
    public void queryShowsTheOrder() throws Exception {
        queries(tap(menu(), 0));
        // Waits for Scan's anonymous worker classes to finish, so no post is still running when
        // the server stops.
        awaitThreadsEnd(Scan.class);
    }

    @Test
    public void codeSixShowsTheOrder() throws Exception {
        queries(tap(menu(), 5));
    }

    @Test
    public void pairingRecordsTheLocationInEitherOrder() throws Exception {
        // Position 2 is fun "3". Scanning the location first shows a prompt for the order, and
        // typing the order then posts both. A fresh query afterwards shows the location.
        Scan pair = tap(menu(), 2);
        scan("Z01");
        assertEquals("已获取位置号，请扫描装配单号", shown(pair));
        type(pair, "A002");
        awaitShown(pair, "装配单 A002 已绑定到位置 Z01");
        assertTrue(query("A002").contains("位置：Z01"));

        // Scan3 runs the same pairing with the order first. The location read second completes the
        // pair, and A001's location becomes Z02.
        Scan3 pair3 = tap(menu(), 3);
        type(pair3, "A001");
        assertEquals("已获取装配单号，请扫描位置号", shown(pair3));
        scan("Z02");
        awaitShown(pair3, "装配单 A001 已绑定到位置 Z02");
        assertTrue(query("A001").contains("位置：Z02"));
        awaitThreadsEnd(Scan.class);
    }

    @Test
    public void twoCodesOfOneKindAreNotPaired() throws Exception {
        // Two codes of one kind, whether two scans or two typed orders, give the error without a
        // post. The progress bar stays hidden, and A001 has no location afterwards.
        Scan pair = tap(menu(), 2);
        scan("Z01");
        scan("Z02");
        assertEquals("操作错误，请重新开始扫描", shown(pair));
        assertEquals(View.GONE, pair.findViewById(R.id.ProgressBar2).getVisibility());
        type(pair, "A001");
        type(pair, "A002");
        assertEquals("操作错误，请重新开始扫描", shown(pair));
        assertEquals(View.GONE, pair.findViewById(R.id.ProgressBar2).getVisibility());
        assertTrue(query("A001").contains("位置：未绑定"));
    }

    @Test
    public void checklistSavesTheTickedItems() throws Exception {
        // Position 1 opens Scan2, which starts Check for the barcode's checklist. Item 0 arrives
        // ticked from the saved data and item 1 unticked.
        type(tap(menu(), 1), "A001");
        Check check = open(started());
        ListView items = (ListView) check.findViewById(R.id.listView2);
        assertEquals("1 螺栓紧固", items.getItemAtPosition(0));
        assertTrue(items.isItemChecked(0));
        assertFalse(items.isItemChecked(1));
        // After item 2 is clicked and the list is saved, the query reports 2 of 3 items checked.
        items.performItemClick(null, 2, 2);
        check.findViewById(R.id.button3).performClick();
        await(check::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertTrue(query("A001").contains("已检查：2/3"));
        awaitThreadsEnd(Scan2.class, Check.class);
    }

    @Test
    public void checklistOfAnUnknownOrderShowsTheError() throws Exception {
        tap(menu(), 1);
        // A009 is an order the back end does not know, so the checklist is empty and saving shows
        // the back end's error. The screen stays open and starts nothing.
        scan("A009");
        Check check = open(started());
        assertEquals(0, ((ListView) check.findViewById(R.id.listView2)).getCount());
        check.findViewById(R.id.button3).performClick();
        await(() -> "没有装配单 A009，未保存".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(check.isFinishing());
        assertNull(app().peekNextStartedActivity());
        awaitThreadsEnd(Scan2.class, Check.class);
    }

    @Test
    public void unreachableServerIsShownOnTheScanScreens() throws Exception {
        OperationOption menu = menu();
        type(tap(menu, 1), "A001");
        Check check = open(started());
        Scan pair = tap(menu, 2);
        // Both screens are opened before the server stops, so every later post fails. The
        // exception text with "refused" appears on the pairing screen whether the pair is typed or
        // scanned, and appears as a toast on Check.
        server.stop(0);

        type(pair, "Z01");
        type(pair, "A001");
        awaitShown(pair, "refused");
        assertEquals(View.GONE, pair.findViewById(R.id.ProgressBar2).getVisibility());
        scan("A001");
        scan("Z01");
        awaitShown(pair, "refused");
        assertEquals(View.GONE, pair.findViewById(R.id.ProgressBar2).getVisibility());

        check.findViewById(R.id.button3).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("refused"));
        assertFalse(check.isFinishing());
    }
}
