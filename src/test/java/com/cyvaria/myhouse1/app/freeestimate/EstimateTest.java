/*
 * Exercises the free-estimate tab: the request form's field checks, unit conversion, photo picking
 * and submission, the terms link, My page's list of this device's requests and contracts with
 * deletion and contract entry, and a request's detail screen. Every test first calls start,
 * directly or through myData, and then works through the inherited helpers and the main and app
 * fields. Results are checked in the stub server's tables, which the app's requests write, and on
 * screen after the main looper is idled or waitUntil polls.
 */
package com.cyvaria.myhouse1.app.freeestimate;

import static com.cyvaria.myhouse1.AppHarness.PHONE;
import static com.cyvaria.myhouse1.AppHarness.device;
import static com.cyvaria.myhouse1.AppHarness.follow;
import static com.cyvaria.myhouse1.AppHarness.nextStarted;
import static com.cyvaria.myhouse1.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.freeestimate.estimate.Estimate;
import com.cyvaria.myhouse1.app.freeestimate.house.MyHouse;
import com.cyvaria.myhouse1.app.freeestimate.house.MyHousePopImageActivity;
import com.cyvaria.myhouse1.app.freeestimate.house.MyHousePopPictureActivity;
import com.cyvaria.myhouse1.app.freeestimate.mypage.MyPage;
import com.cyvaria.myhouse1.app.freeestimate.store.Store;
import com.cyvaria.myhouse1.app.main.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The estimate request form, the terms, My page and a request's detail. */
@RunWith(RobolectricTestRunner.class)
public class EstimateTest extends FreeEstimateTab {

    private static File dir(String type) {
        // Makes the public folder of this type if needed so files can be written into it. mkdirs'
        // result is ignored because the folder may already exist.
        File d = Environment.getExternalStoragePublicDirectory(type);
        d.mkdirs();
        return d;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so clicks, selections and dialog results take
        // effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tab(int button, Class<? extends Fragment> screen) {
        // Clicks a bottom button, then checks that the given screen is the one shown.
        view(button).performClick();
        showing(screen);
    }

    private void select(int spinner, String item) {
        Spinner s = view(spinner);
        // Selects every position whose text matches, so the last match wins. Idling lets selection
        // listeners run, and the final check fails if no item had that text.
        for (int i = 0; i < s.getCount(); i++)
            if (item.equals(s.getItemAtPosition(i).toString())) s.setSelection(i);
        idle();
        assertEquals(item, s.getSelectedItem().toString());
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void pickDate(int year, int month, int day) {
        // The month is zero-based, as Calendar gives it. The positive button writes the picked
        // date into the form.
        view(R.id.estimate_due_date_btn).performClick();
        idle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Submits and returns the title of the message the form shows. */
    private String submitMessage() {
        // Reads the latest alert straight after the click, with no idling, so this relies on the
        // form showing its check message during the click itself.
        view(R.id.estimate_submit).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** A picture in the phone's camera folder, as its owner took it. */
    private static File photo(String name) throws Exception {
        // A blank 64 by 48 PNG written into DCIM, so a real file exists for the album pick to
        // return.
        File f = new File(dir(Environment.DIRECTORY_DCIM), name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** The add button, "앨범선택", and the album hands back the picture. */
    private void addFromAlbum(int button, File f) {
        // The chooser's neutral button is the album choice. The pick intent it starts is answered
        // on the main activity with the file's URI, the way an album would answer.
        view(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    /** Everything the form asks for, due in a month; returns the due date as it is sent. */
    private String fillForm() {
        // The due date is one month ahead so it passes the future-date check. The returned text
        // has a one-based month and no padding, so month index 2 and day 5 come out as "-3-5".
        type(R.id.estimate_nameEdit, "김하늘");
        select(R.id.estimate_addr1, "서울특별시");
        select(R.id.estimate_addr2, "마포구");
        type(R.id.estimate_addrdetail, "월드컵로 25");
        select(R.id.estimate_apart, "빌라");
        // 10 pyung, which the form shows as 33.0 square metres.
        type(R.id.estimate_meter, "10");
        select(R.id.estimate_bangnum, "3");
        select(R.id.estimate_bathroom, "2");
        select(R.id.estimate_interior_level, "고급");
        select(R.id.estimate_interior_budget, "3000만원 이하");
        select(R.id.estimate_interior_scale, "욕실공사");
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, 1);
        pickDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        type(R.id.estimate_editmemo, "욕실 타일을 바꾸고 싶어요.");
        // Ticks the policy agreement, the last thing the form checks.
        view(R.id.estimate_chekBox).performClick();
        return due.get(Calendar.YEAR) + "-" + (due.get(Calendar.MONTH) + 1) + "-" + due.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void estimateRequestSendsPhotosThenTheRequestAndOpensMyPageWithIt() throws Exception {
        start();
        tab(R.id.btn2, Estimate.class);
        Spinner gu = view(R.id.estimate_addr2);
        // Choosing a province refills the district spinner; this one lists its two cities first.
        select(R.id.estimate_addr1, "제주특별자치도");
        assertEquals(Arrays.asList("제주시", "서귀포시"), Arrays.asList(gu.getItemAtPosition(0), gu.getItemAtPosition(1)));
        String dueDate = fillForm();
        assertEquals("33.0", ((EditText) view(R.id.estimate_namePung)).getText().toString());
        assertEquals(dueDate, text(R.id.estimate_due_year) + "-"
                + text(R.id.estimate_due_month) + "-" + text(R.id.estimate_due_day));

        int[] photos = {R.id.estimate_imageView1, R.id.estimate_imageView2, R.id.estimate_imageView3,
                R.id.estimate_imageView4, R.id.estimate_imageView5};
        // The first four photos go through the first add button and the fifth through the second.
        // Each shows in its own slot, and after the fifth both add buttons are gone.
        for (int i = 0; i < 5; i++) {
            addFromAlbum(i < 4 ? R.id.estimate_addbtn1 : R.id.estimate_addbtn2, photo("IMG_" + i + ".png"));
            assertEquals(View.VISIBLE, view(photos[i]).getVisibility());
        }
        assertEquals(View.GONE, view(R.id.estimate_addbtn1).getVisibility());
        assertEquals(View.GONE, view(R.id.estimate_addbtn2).getVisibility());

        // Counted before the submit so the check below proves exactly one new house row.
        int before = server.tables.get("houses").size();
        view(R.id.estimate_submit).performClick();
        MyPage page = (MyPage) showing(MyPage.class);
        List<Map<String, Object>> houses = server.tables.get("houses");
        assertEquals(before + 1, houses.size());
        Map<String, Object> h = houses.get(houses.size() - 1);
        assertEquals("김하늘", h.get("owner_name"));
        assertEquals("서울특별시", h.get("state_name"));
        assertEquals("마포구", h.get("city_name"));
        assertEquals("빌라", h.get("building_type"));
        // The room spinner's text "3" reaches the server as the number 3, while size keeps the
        // square-metre text "33.0" instead of the pyung entry.
        assertEquals(3L, h.get("num_of_rooms"));
        assertEquals("욕실공사", h.get("interior_scale"));
        assertEquals("33.0", h.get("size"));
        assertEquals(dueDate, h.get("due_date"));
        assertEquals(PHONE, h.get("phone"));
        assertEquals(app.gcmID, h.get("push_token"));
        // Counts the uploaded photo rows tied to the new house's id; all five photos must be
        // linked to it.
        int linked = 0;
        for (Map<String, Object> p : server.tables.get("house_photos")) if (h.get("id").equals(p.get("house_id"))) linked++;
        assertEquals(5, linked);

        ListView list = page.getView().findViewById(R.id.mypage_list);
        // My page's list fills only after its own reads, so the test waits for a row before
        // reading it.
        waitUntil(() -> list.getChildCount() > 0);
        View first = list.getChildAt(0);
        assertEquals("[서울특별시/마포구]", text(first, R.id.mypage_addr));
        assertEquals("욕실 타일을 바꾸고 싶어요.", text(first, R.id.mypage_memo));
    }

    @Test
    public void aRequestOpensFromMyPageBeforeItsListsAreRead() throws InterruptedException {
        start();
        tab(R.id.btn2, Estimate.class);
        fillForm();
        view(R.id.estimate_submit).performClick();
        // Runs main-looper tasks one at a time until My page is the inner screen, sleeping while
        // the looper is empty so background replies can arrive. It stops as soon as My page is
        // shown, before its reads are handled.
        while (!(inner() instanceof MyPage)) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // the server is slow to answer the lists that My page reads as it opens
        synchronized (server.tables) {
            ListView list = showing(MyPage.class).getView().findViewById(R.id.mypage_list);
            // The first row is tapped while the lists are still unread, and the request's detail
            // must still open with the submitted name.
            shadowOf(list).performItemClick(0);
            assertEquals("김하늘", text(showing(MyHouse.class).getView(), R.id.detailestimate_name));
        }
    }

    /** A phone whose number the device does not give, or gives short: the forms open, with no number in them. */
    @Test
    public void formsOpenWithoutTheDevicesNumber() {
        start();
        // Both a missing number and a six-digit one must leave the phone fields empty: the request
        // form keeps its hint "010", and the contract form in My page's last row has a blank first
        // part.
        for (String number : new String[]{null, "123456"}) {
            shadowOf(main.getSystemService(TelephonyManager.class)).setLine1Number(number);
            tab(R.id.btn2, Estimate.class);
            assertEquals("010", ((EditText) view(R.id.estimate_phone1)).getHint().toString());
            tab(R.id.btn3, MyPage.class);
            ListView list = inner().getView().findViewById(R.id.mypage_list);
            waitUntil(() -> list.getChildCount() > 0);
            assertEquals("", text(item(list, list.getCount() - 1), R.id.contract_client_phone_edit1));
        }
    }

    @Test
    public void eachMissingFieldHasItsMessage() {
        start();
        tab(R.id.btn2, Estimate.class);
        // Each submit shows the message of the first unmet check. Filling that field moves on to
        // the next one, so this pins the order of the form's checks.
        assertEquals("이름을 입력하세요!", submitMessage());
        type(R.id.estimate_nameEdit, "김하늘");
        assertEquals("상세주소를 입력하세요!", submitMessage());
        type(R.id.estimate_addrdetail, "월드컵로 25");
        assertEquals("평수를 입력하세요!", submitMessage());
        type(R.id.estimate_meter, "10");
        assertEquals("방개수를 선택해주세요!", submitMessage());
        select(R.id.estimate_bangnum, "3");
        assertEquals("화장실개수를 선택해주세요!", submitMessage());
        select(R.id.estimate_bathroom, "2");
        assertEquals("인테리어 기준을 선택해주세요!", submitMessage());
        select(R.id.estimate_interior_level, "고급");
        assertEquals("인테리어 예산을 선택해주세요!", submitMessage());
        select(R.id.estimate_interior_budget, "3000만원 이하");
        assertEquals("인테리어 범위를 선택해주세요!", submitMessage());
        select(R.id.estimate_interior_scale, "욕실공사");
        // Yesterday's date is refused, while today's is accepted and moves on to the memo check.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
        assertEquals("오늘 날짜 이후로 선택해주세요!", submitMessage());
        Calendar now = Calendar.getInstance();
        pickDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        assertEquals("메모를 입력해주세요!", submitMessage());
        type(R.id.estimate_editmemo, "욕실 타일을 바꾸고 싶어요.");
        assertEquals("정책에 동의를 해주세요!", submitMessage());
        // No refused submit stored a house: the server still holds its two houses.
        assertEquals(2, server.tables.get("houses").size());
    }

    @Test
    public void pyungAndSquareMetreFieldsConvertEachOther() {
        start();
        tab(R.id.btn2, Estimate.class);
        EditText pyung = view(R.id.estimate_meter), metre = view(R.id.estimate_namePung);
        // One pyung is taken as 3.3 square metres: 10 pyung gives 33.0, and 50 square metres gives
        // 50 / 3.3 = 15.15…, shown as 15.2. Clearing the pyung field sets the other field to 0.
        pyung.setText("10");
        assertEquals("33.0", metre.getText().toString());
        metre.setText("50");
        assertEquals("15.2", pyung.getText().toString());
        pyung.setText("");
        assertEquals("0", metre.getText().toString());
    }

    @Test
    public void aFailedRequestLeavesTheSubmitButtonUsable() {
        start();
        tab(R.id.btn2, Estimate.class);
        fillForm();
        // the server fails to store the request
        server.tables.put("houses", Collections.unmodifiableList(new ArrayList<>(server.tables.get("houses"))));
        View submit = view(R.id.estimate_submit);
        submit.performClick();
        // The button is disabled while the request runs and must become clickable again after the
        // failure, with the form still shown.
        assertFalse(submit.isClickable());
        waitUntil(submit::isClickable);
        assertTrue(inner() instanceof Estimate);
        assertEquals(2, server.tables.get("houses").size());
    }

    @Test
    public void termsTextOpensTheServersTermsPage() {
        start();
        tab(R.id.btn2, Estimate.class);
        view(R.id.estimate_text1).performClick();
        TermsActivity terms = follow(TermsActivity.class);
        // The terms page loads terms.html under the app's base address.
        assertEquals(app.baseUrl + "terms.html", shadowOf((android.webkit.WebView) terms.findViewById(R.id.termsWebView)).getLastLoadedUrl());
    }

    /** This device's request (house 1, with its estimate and a guide with two pictures) and a contract. */
    private void myData() {
        start();
        // Gives house 1 this device's push token so that My page lists it as this device's
        // request.
        row("houses", 1).put("push_token", app.gcmID);
        Map<String, Object> guide = new LinkedHashMap<>();
        guide.put("id", 1L);
        guide.put("house_id", 1L);
        guide.put("store_id", 2L);
        guide.put("store_name", "바른공간");
        guide.put("title", "시공 안내");
        guide.put("description", "욕실 시공 안내입니다.");
        List<Object> pics = new ArrayList<>();
        // Each picture is nested as photo, then url, giving the guide two pictures for the detail
        // screen's picture pager.
        for (String u : new String[]{"img/guide1-1.png", "img/guide1-2.png"}) pics.add(Collections.singletonMap("photo", Collections.singletonMap("url", u)));
        guide.put("pictures", pics);
        server.tables.get("guides").add(guide);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", 1L);
        c.put("address", "서울 마포구 월드컵로 10");
        c.put("push_token", app.gcmID);
        c.put("created_at", "2026-02-01T10:00:00.000+09:00");
        server.tables.get("contracts").add(c);
        // My page lists the device's requests and contracts on its first open, once it has read them
        tab(R.id.btn3, MyPage.class);
        // Three rows are expected: the contract card, the request and the contract entry form,
        // which the tests find by position.
        waitUntil(() -> ((ListView) inner().getView().findViewById(R.id.mypage_list)).getAdapter().getCount() == 3);
    }

    private static View item(ListView list, int position) {
        // Scrolls to the position and idles so the list lays it out. Children are indexed from the
        // first visible row, hence the subtraction.
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void confirmDelete(View x) {
        // Taps the close button and accepts the confirmation dialog, after checking its title.
        x.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("삭제하시겠습니까?", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void myPageShowsRequestsAndContractsDeletesThemAndRegistersAContract() {
        myData();
        ListView list = inner().getView().findViewById(R.id.mypage_list);
        assertEquals(3, list.getAdapter().getCount());
        View card = item(list, 0);
        assertEquals("서울 마포구 월드컵로 10", text(card, R.id.contract_card_address));
        assertEquals("2026-02-01", text(card, R.id.contract_card_date));
        View request = item(list, 1);
        assertEquals("[서울특별시/마포구]", text(request, R.id.mypage_addr));
        assertEquals("2026-01-25", text(request, R.id.mypage_title));
        // The request row shows its answer count, two for house 1.
        assertEquals("2건", text(request, R.id.mypage_num));

        confirmDelete(request.findViewById(R.id.mypage_close));
        // Each deletion waits for both the server row to go and the list to shrink.
        waitUntil(() -> row("houses", 1) == null && list.getAdapter().getCount() == 2);
        confirmDelete(item(list, 0).findViewById(R.id.contract_card_close));
        waitUntil(() -> server.tables.get("contracts").isEmpty() && list.getAdapter().getCount() == 1);

        View form = item(list, 0);
        // Submitting the contract form with fields empty names each missing field in turn, and the
        // loop fills that field after its message.
        String[] messages = {"계약 업체명을 입력해 주세요.", "공사 금액을 입력해 주세요.", "고객 성함을 입력해 주세요.", "고객 지역을 입력해 주세요."};
        int[] fields = {R.id.contract_store_name_edit, R.id.contract_expense_edit, R.id.contract_client_name_edit, R.id.contract_client_address_edit};
        String[] values = {"한빛인테리어", "2800", "박지민", "서울 마포구"};
        for (int i = 0; i < 4; i++) {
            form.findViewById(R.id.contract_submit).performClick();
            assertEquals(messages[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        int[] phone = {R.id.contract_client_phone_edit1, R.id.contract_client_phone_edit2, R.id.contract_client_phone_edit3};
        // The phone fields start with the device's number in three parts. Replacing the middle
        // part with 9876 gives 01098765678 on the server, so the outer parts are PHONE's own.
        assertEquals(PHONE, text(form, phone[0]) + text(form, phone[1]) + text(form, phone[2]));
        ((EditText) form.findViewById(phone[1])).setText("9876");
        form.findViewById(R.id.contract_submit).performClick();
        waitUntil(() -> "등록되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> c = server.tables.get("contracts").get(0);
        assertEquals("한빛인테리어", c.get("store_name"));
        assertEquals("2800", c.get("expense"));
        assertEquals("박지민", c.get("owner_name"));
        assertEquals("서울 마포구", c.get("address"));
        assertEquals("01098765678", c.get("phone"));
        assertEquals(app.gcmID, c.get("push_token"));
        // A newly registered contract is stored with status "00" and this device's push token.
        assertEquals("00", c.get("status"));
        // My page is shown again with the new contract first and two rows: the card and the form.
        ListView after = showing(MyPage.class).getView().findViewById(R.id.mypage_list);
        waitUntil(() -> after.getChildCount() > 0);
        assertEquals("서울 마포구", text(item(after, 0), R.id.contract_card_address));
        assertEquals(2, after.getAdapter().getCount());
    }

    @Test
    public void myRequestShowsItsAnswersSetsReceptionAndOpensSheetsAndTheContractor() {
        myData();
        ListView mine = inner().getView().findViewById(R.id.mypage_list);
        // Row 1 is house 1's request.
        shadowOf(mine).performItemClick(1);
        View v = showing(MyHouse.class).getView();
        assertEquals("박지민", text(v, R.id.detailestimate_name));
        assertEquals("서울특별시 마포구 월드컵로 10", text(v, R.id.detailestimate_addr));
        assertEquals("아파트 84 (㎡)  화장실 2 방 3", text(v, R.id.detailestimate_info));
        ListView list = v.findViewById(R.id.detailestimate_list);
        assertEquals(2, list.getAdapter().getCount());
        // a row that showed the guide's pictures, reused for the estimate's sheets, shows the sheets' label
        View reused = list.getAdapter().getView(1, null, list);
        assertEquals("견적서 보기", text(list.getAdapter().getView(0, reused, list), R.id.detailestimate_sheet_btn));
        View estimate = item(list, 0);
        assertEquals("한빛인테리어", text(estimate, R.id.detailestimate_title));
        // The expense is shown in 만원 units, so 2800 reads "2800만원".
        assertEquals("2800만원", text(estimate, R.id.detailestimate_num));

        v.findViewById(R.id.detailestimate_reception_no).performClick();
        // Answering no to reception stores "N" on house 1.
        waitUntil(() -> "N".equals(row("houses", 1).get("reception")));

        // The estimate row's button opens its two sheet images, while the guide row's button opens
        // the guide's two pictures.
        estimate.findViewById(R.id.detailestimate_sheet_btn).performClick();
        MyHousePopImageActivity sheet = follow(MyHousePopImageActivity.class);
        assertEquals(2, ((ViewPager) sheet.findViewById(R.id.detailestimate_pop_image_viewpager)).getAdapter().getCount());
        item(list, 1).findViewById(R.id.detailestimate_sheet_btn).performClick();
        MyHousePopPictureActivity pictures = follow(MyHousePopPictureActivity.class);
        assertEquals(2, ((ViewPager) pictures.findViewById(R.id.detailestimate_pop_image_viewpager)).getAdapter().getCount());

        item(list, 0).findViewById(R.id.detailestimate_company_detail_btn).performClick();
        // The company button opens the store screen for the estimate's contractor.
        assertEquals("한빛인테리어", text(showing(Store.class).getView(), R.id.detailcompany_company));
    }
}
