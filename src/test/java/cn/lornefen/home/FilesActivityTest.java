/*
 * Exercises FilesActivity and FileTransferService under Robolectric against a transfer server
 * reached through TransferClient, with documents served from a temporary folder by TestDocuments.
 * Tests drive the screen by its labels, answer the pickers it starts and run the foreground
 * service from the intent the app started. Results are checked both on screen and on the server:
 * pairing by code, the list and quota, uploads, downloads with resume, cancellation, share links,
 * deletion, logout and offset checks. Transfer state is static in FileTransferService, so each
 * test waits for it to go inactive and cancels it afterwards.
 */
package cn.lornefen.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest {
    /**
     * A fresh folder for each test backs the document provider.
     */
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<FilesActivity> controller;
    private View root;

    @Before public void documents() throws Exception {
        // A static field, so it is set before the provider is registered for this test.
        TestDocuments.folder = temporary.newFolder();
        Robolectric.setupContentProvider(TestDocuments.class, TestDocuments.AUTHORITY);
    }

    /** The transfer state is static; no test leaves a task for the next. */
    @After public void idle() throws Exception {
        Stubs.until(() -> !FileTransferService.snapshot().active);
        FileTransferService.cancel(app);
    }

    private void open() {
        controller = Robolectric.buildActivity(FilesActivity.class).setup();
        root = controller.get().findViewById(android.R.id.content);
    }

    /**
     * Seeding Random with the size makes the output repeatable: bytes(1000) returns the same array
     * on every call, so a later call can be compared with what was uploaded.
     */
    private static byte[] bytes(int size) { byte[] bytes = new byte[size]; new Random(size).nextBytes(bytes); return bytes; }

    private static TransferClient.FileItem upload(String token, String name, byte[] bytes) throws Exception {
        TransferClient client = new TransferClient();
        TransferClient.Upload upload = client.createUpload(token, name, bytes.length);
        // Walks the data in the server's chunk size, and the last chunk may be shorter; for
        // example, 1,536 bytes with 1,024-byte chunks sends 1,024 and then 512.
        for (int offset = 0; offset < bytes.length; offset += upload.chunkBytes) {
            int length = Math.min(upload.chunkBytes, bytes.length - offset);
            client.putChunk(token, upload.id, offset, Arrays.copyOfRange(bytes, offset, offset + length), length);
        }
        // complete returns the server's item, whose id and size later drive downloads.
        return client.complete(token, upload.id);
    }

    private static byte[] fetch(String token, TransferClient.FileItem item) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The item's id and size are passed and progress is discarded; the bytes collect in
        // memory.
        new TransferClient().download(token, item.id, item.size, output, (done, total) -> { });
        return output.toByteArray();
    }

    /** The card of the listed file with this name. */
    private ViewGroup card(String name) throws Exception {
        Stubs.until(() -> Stubs.shows(root, name));
        // The card is the name label's parent, so buttons looked up inside it belong to this file.
        return (ViewGroup) Stubs.find(root, name).getParent();
    }

    /** Answers the picker that the screen started with a document. */
    private void pick(String document) {
        // Answers the most recently started activity, so it must be called right after the action
        // that opened the picker.
        shadowOf(controller.get()).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(TestDocuments.uri(document)));
    }

    /** Runs the transfer that the app started, as the system starts the foreground service. */
    private ServiceController<FileTransferService> transfer() {
        Intent started = shadowOf(app).getNextStartedService();
        // Fails early if the last started service isn't FileTransferService.
        assertEquals(FileTransferService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(FileTransferService.class, started).create().startCommand(0, 1);
    }

    /** Waits for the transfer's last word, which the service posts once its worker has ended. */
    private void finished(String message) throws Exception {
        Stubs.until(() -> !FileTransferService.snapshot().active && message.equals(FileTransferService.snapshot().message));
    }

    @Test public void pairingShowsACodeResumesAfterARestartAndBringsTheList() throws Exception {
        open();
        Stubs.click(root, "连接手机");
        Stubs.until(() -> Stubs.all(root).contains("配对码 "));
        // The eight characters after the label are the pairing code.
        String code = Stubs.all(root).split("配对码 ")[1].substring(0, 8);
        Stubs.click(root, "打开验证页面");
        assertEquals("https://home.transfer.example/files/connect?code=" + code, shadowOf(app).getNextStartedActivity().getDataString());

        // Destroying and reopening checks that the pending pair comes back from storage rather
        // than from the old activity.
        controller.pause().stop().destroy();
        open();
        assertTrue(Stubs.shows(root, "配对码 " + code));
        Stubs.approve(code);
        // Advances the main looper's clock by three seconds so delayed posts get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Stubs.until(() -> Stubs.shows(root, "已连接家里的服务器") && Stubs.all(root).contains("已用 "));
        // A 43-character token is stored once pairing completes.
        assertEquals(43, new DeviceCredentials(app).token().length());
    }

    @Test public void anExpiredOrCancelledPairIsCleared() throws Exception {
        open();
        Stubs.click(root, "连接手机");
        Stubs.until(() -> Stubs.shows(root, "取消配对"));
        Stubs.click(root, "取消配对");
        assertTrue(Stubs.shows(root, "已取消配对") && Stubs.shows(root, "连接手机"));
        assertEquals(null, new DeviceCredentials(app).pendingPair());

        // A code that lives one second ends on the phone; one the server doesn't know ends there.
        for (int seconds : new int[]{1, 300}) {
            // A pair saved directly with a 43-character device code that the server never issued.
            new DeviceCredentials(app).savePair(new TransferClient.Pair(new JSONObject().put("deviceCode", "d".repeat(43))
                .put("userCode", "ABCD2345").put("verificationUrl", "https://home.transfer.example/files/connect?code=ABCD2345").put("expiresIn", seconds)));
            controller.pause().stop().destroy();
            open();
            assertTrue(Stubs.shows(root, "配对码 ABCD2345"));
            // Sleeping past one second lets the one-second code expire by the clock; the
            // 300-second code is ended by the server's refusal instead.
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Stubs.until(() -> Stubs.shows(root, seconds == 1 ? "配对码已过期，请重新连接" : "配对码无效，请重新连接"));
            assertTrue(Stubs.shows(root, "连接手机"));
            assertEquals(null, new DeviceCredentials(app).pendingPair());
        }
    }

    @Test public void theListShowsUsageAndFilesAndA401ReturnsToPairing() throws Exception {
        String token = Stubs.pair(app);
        // 1,536 bytes should list as 1.5 KiB, since 1536 / 1024 = 1.5.
        upload(token, "清单.txt", bytes(1536));
        open();
        ViewGroup card = card("清单.txt");
        assertTrue(Stubs.all(card).contains("1.5 KiB · " + java.time.LocalDate.now().getYear()));
        assertTrue(Stubs.all(root).contains(" / 配额 10.0 GiB"));

        // After a server-side logout the next refresh gets a 401, which should empty the stored
        // token and bring back pairing.
        new TransferClient().logout(token);
        Stubs.click(root, "刷新");
        Stubs.until(() -> Stubs.shows(root, "登录已失效，请重新连接手机"));
        assertTrue(Stubs.shows(root, "连接手机"));
        assertEquals("", new DeviceCredentials(app).token());
    }

    @Test public void uploadsLandOnTheServerWithTheSameBytes() throws Exception {
        String token = Stubs.pair(app);
        open();
        // A 1,000-byte file and a 600 KiB one, each uploaded through the screen and read back.
        for (int size : new int[]{1000, 600 * 1024}) {
            String name = "upload-" + size + ".bin";
            Files.write(TestDocuments.file(name).toPath(), bytes(size));
            Stubs.click(root, "上传文件");
            pick(name);
            transfer();
            finished("上传完成");
            ViewGroup card = card(name);
            // The item fetched back comes from the server's listing, not from the screen.
            TransferClient.FileItem item = new TransferClient().list(token).files.stream().filter(f -> f.name.equals(name)).findFirst().get();
            assertArrayEquals(bytes(size), fetch(token, item));
            assertTrue(card.isShown());
        }
    }

    @Test public void noFileOrOneOver200MiBStartsNothing() throws Exception {
        Stubs.pair(app);
        open();
        Stubs.click(root, "上传文件");
        // A cancelled picker with no data starts nothing.
        shadowOf(controller.get()).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(Stubs.shows(root, "没有选择文件"));
        // One byte over the limit: 200 × 1024 × 1024 + 1 = 209,715,201 bytes.
        try (RandomAccessFile huge = new RandomAccessFile(TestDocuments.file("huge.iso"), "rw")) { huge.setLength(200L * 1024 * 1024 + 1); }
        Stubs.click(root, "上传文件");
        pick("huge.iso");
        assertTrue(Stubs.shows(root, "单个文件最大支持 200 MiB"));
        // Neither the cancelled pick nor the oversized file queued a service intent.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test public void aDownloadIsSavedWholeAndABrokenOneResumesFromItsPartialFile() throws Exception {
        String token = Stubs.pair(app);
        byte[] bytes = bytes(700 * 1024);
        TransferClient.FileItem item = upload(token, "周报.pdf", bytes);
        open();
        // Download first opens a create-document picker titled with the file name and typed from
        // its extension.
        Stubs.click(card("周报.pdf"), "下载");
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals("周报.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/pdf", create.getType());
        shadowOf(controller.get()).receiveResult(create, Activity.RESULT_OK, new Intent().setData(TestDocuments.uri("saved.pdf")));
        transfer();
        finished("已保存到所选位置");
        assertArrayEquals(bytes, Files.readAllBytes(TestDocuments.file("saved.pdf").toPath()));

        // Broken off after 300 KiB: the journal and partial file that the service keeps.
        controller.pause().stop().destroy();
        // The service state is cleared before a hand-written journal describes an interrupted
        // download.
        FileTransferService.cancel(app);
        TransferJournal journal = new TransferJournal(app);
        // Journal fields kind, uri, name, size and id for a download into resumed.pdf.
        journal.save(new JSONObject().put("kind", "download").put("uri", TestDocuments.uri("resumed.pdf").toString())
            .put("name", item.name).put("size", item.size).put("id", item.id));
        // 300 KiB filled with the byte 7, unlike the random file data, so the result shows which
        // part came from the partial file.
        byte[] partial = new byte[300 * 1024];
        Arrays.fill(partial, (byte) 7);
        Files.write(journal.partial.toPath(), partial);
        open();
        Stubs.until(() -> Stubs.shows(root, "发现未完成任务，可继续传输"));
        Stubs.click(root, "继续传输");
        transfer();
        finished("已保存到所选位置");
        byte[] saved = Files.readAllBytes(TestDocuments.file("resumed.pdf").toPath());
        // The first 307,200 bytes (300 KiB) must be the partial bytes unchanged, and the rest the
        // server's bytes from that offset onward.
        assertArrayEquals(partial, Arrays.copyOf(saved, partial.length));
        assertArrayEquals(Arrays.copyOfRange(bytes, partial.length, bytes.length), Arrays.copyOfRange(saved, partial.length, saved.length));
    }

    @Test public void aTransferCanBeCancelledAndAnInterruptedOneContinuedOrRemoved() throws Exception {
        String token = Stubs.pair(app);
        // A name of its own, as the stand-in keeps the files of earlier runs while it runs.
        String large = "large-" + System.nanoTime() + ".bin";
        open();
        // 8 MiB keeps the upload running long enough to press cancel.
        Files.write(TestDocuments.file(large).toPath(), bytes(8 * 1024 * 1024));
        Stubs.click(root, "上传文件");
        pick(large);
        ServiceController<FileTransferService> service = transfer();
        Stubs.click(root, "取消传输");
        // Delivers the cancel intent to the running service as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        finished("已取消传输，请刷新确认服务器中的文件");
        // A cancelled upload leaves no file of that name on the server.
        assertTrue(new TransferClient().list(token).files.stream().noneMatch(f -> f.name.equals(large)));

        // The first round removes the interrupted task and the second continues it; each round
        // starts a new upload of the same file.
        for (String choice : new String[]{"移除任务", "继续传输"}) {
            Stubs.click(root, "上传文件");
            pick(large);
            // Destroying the service mid-transfer leaves the task interrupted, so the screen then
            // offers to continue it or remove it.
            transfer().destroy();
            finished("传输被系统暂停，可回到 App 继续");
            Stubs.until(() -> Stubs.shows(root, choice));
            Stubs.click(root, choice);
        }
        // After continuing, the screen prepares the transfer again, and the next service run
        // finishes the upload in full.
        assertTrue(Stubs.shows(root, "准备传输…"));
        transfer();
        finished("上传完成");
        TransferClient.FileItem item = new TransferClient().list(token).files.stream().filter(f -> f.name.equals(large)).findFirst().get();
        assertArrayEquals(bytes(8 * 1024 * 1024), fetch(token, item));
    }

    @Test public void aShareLinkServesTheFileUntilItIsRevoked() throws Exception {
        String token = Stubs.pair(app);
        byte[] bytes = bytes(2048);
        upload(token, "合照.jpg", bytes);
        open();
        ViewGroup card = card("合照.jpg");
        Stubs.click(card, "分享");
        // Picks item 1 of the share dialog; the screen then copies the new link to the clipboard.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Stubs.until(() -> Stubs.all(root).contains("分享链接已复制：https://files.transfer.example/s/"));
        String url = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The link serves exactly the uploaded bytes.
        assertArrayEquals(bytes, Stubs.get(url, null));

        Stubs.click(card, "链接");
        Stubs.until(() -> Stubs.shows(card, "撤销链接"));
        assertTrue(Stubs.all(card).contains("到期 "));
        Stubs.click(card, "撤销链接");
        Stubs.until(() -> Stubs.shows(card, "没有有效的分享链接"));
        // Once revoked, fetching the same link throws.
        assertThrows(java.io.IOException.class, () -> Stubs.get(url, null));
    }

    @Test public void deleteAfterConfirmingRemovesTheFile() throws Exception {
        String token = Stubs.pair(app);
        // The nanoTime suffix keeps the name unique, so earlier files on the server can't match
        // it.
        String name = "旧文件-" + System.nanoTime() + ".txt";
        upload(token, name, bytes(10));
        open();
        Stubs.click(card(name), "删除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stubs.until(() -> Stubs.shows(root, "已删除 " + name));
        // The name leaves the list, and the server's listing confirms it is gone.
        Stubs.until(() -> !Stubs.shows(root, name));
        assertTrue(new TransferClient().list(token).files.stream().noneMatch(f -> f.name.equals(name)));
    }

    @Test public void disconnectLogsOutAndClearsTheToken() throws Exception {
        String token = Stubs.pair(app);
        open();
        Stubs.until(() -> Stubs.shows(root, "断开连接"));
        Stubs.click(root, "断开连接");
        Stubs.until(() -> Stubs.shows(root, "已断开连接") && Stubs.shows(root, "连接手机"));
        assertEquals("", new DeviceCredentials(app).token());
        // The old token is refused with 401 after disconnecting.
        TransferClient.ApiException refused = assertThrows(TransferClient.ApiException.class, () -> new TransferClient().list(token));
        assertEquals(401, refused.status);
    }

    @Test public void aChunkAtTheWrongOffsetIsRefused() throws Exception {
        String token = Stubs.pair(app);
        TransferClient client = new TransferClient();
        TransferClient.Upload upload = client.createUpload(token, "offset.bin", 20);
        // Ten bytes at offset 0 are accepted, and the call returns the new offset 10.
        assertEquals(10, client.putChunk(token, upload.id, 0, new byte[10], 10));
        // Resending offset 0 when the server expects 10 fails with 409 and code offset_mismatch,
        // and the upload's offset stays at 10.
        TransferClient.ApiException refused = assertThrows(TransferClient.ApiException.class, () -> client.putChunk(token, upload.id, 0, new byte[10], 10));
        assertEquals(409, refused.status);
        assertEquals("offset_mismatch", refused.code);
        assertEquals(10, client.uploadState(token, upload.id).offset);
    }
}
