/*
 * Runs MainActivity under Robolectric against a local HTTPS server fed from a temporary folder,
 * and checks the update flow end to end. It covers the automatic offer on start, manual checks
 * from the menu, download with digest and signer checks, the install-permission detour and the
 * hand-off to the installer through UpdateProvider. Each test makes the app appear signed with key
 * A, writes latest.json (and optionally an APK) with serve, and starts the activity. After every
 * user action it calls settle, so background work and its posted UI updates finish before it
 * asserts on the newest dialog.
 */
package net.pelrerex.charge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.pelrerex.charge.stubs.UpdateServer;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PACKAGE = "net.pelrerex.charge";
    /**
     * Each test gets a fresh root, and every serve call reuses it, so later calls overwrite the
     * very files the running server already serves.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ShadowPackageManager packageManager;
    private UpdateServer server;
    private ActivityController<MainActivity> controller;

    // The installed app is signed with key A (src/test/resources/key-a.der).
    @Before public void installedWithKeyA() throws Exception {
        // The signer is set on the package's mutable PackageInfo before any activity starts, so
        // the app sees key A as the installed app's certificate.
        SigningInfo signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {new Signature(resource("key-a.der"))});
        packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.getInternalMutablePackageInfo(PACKAGE).signingInfo = signingInfo;
    }

    @After public void stop() {
        // close stops the listener so the next test can bind the same port again.
        if (server != null) server.close();
    }

    private byte[] resource(String name) throws Exception {
        try (InputStream input = getClass().getResourceAsStream("/" + name)) { return input.readAllBytes(); }
    }

    // Serves latest.json for versionCode, and the APK with its SHA-256 when one is given.
    private Path serve(String packageId, int versionCode, String apk) throws Exception {
        Path root = folder.getRoot().toPath();
        // Without an APK the sha256 field is 64 zero digits and no update.apk is written; the
        // tests that do this never press the download button.
        String sha256 = "0".repeat(64);
        if (apk != null) {
            byte[] bytes = resource(apk);
            Files.write(root.resolve("update.apk"), bytes);
            // %064x left-pads the unsigned BigInteger, so a digest whose first byte is 0x00 still
            // gives 64 hex digits rather than 62.
            sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        }
        // versionName is versionCode plus ".0", e.g. 2 gives "2.0", which then appears in the
        // offer dialog's title.
        Files.writeString(root.resolve("latest.json"), "{\"packageId\":\"" + packageId + "\",\"minSdk\":26,\"sha256\":\""
                + sha256 + "\",\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode
                + ".0\",\"notes\":\"Исправления\",\"url\":\"https://updates.example/downloads/android/update.apk\"}");
        // The server is created on the first call only; later calls just rewrite files in the root
        // it already serves.
        if (server == null) server = new UpdateServer(root);
        return root;
    }

    private void start() throws Exception {
        // setup runs create, start and resume, so a check begun on start is already under way when
        // settle runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    // Runs the main thread's queue, waits for the app's worker thread, then runs what it posted back.
    private void settle() throws Exception {
        shadowOf(getMainLooper()).idle();
        // The worker field is read by reflection, so renaming that field in MainActivity breaks
        // every test here.
        ExecutorService worker = ReflectionHelpers.getField(controller.get(), "worker");
        // get waits for an empty task at most 30 seconds and throws TimeoutException if it has not
        // finished by then.
        worker.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // The second idle runs what the worker posted back to the main thread, such as showing a
        // dialog.
        shadowOf(getMainLooper()).idle();
    }

    private static AlertDialog dialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        if (message != null) assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void click(String title) throws Exception {
        // The title is checked first, so pressing the positive button of an unexpected dialog
        // fails at once.
        dialog(title, null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void checkFromMenu() throws Exception {
        RoboMenu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        assertEquals("Проверить обновления", menu.getItem(0).getTitle());
        // Selecting the item goes through BaseActivity.onOptionsItemSelected to
        // checkUpdates(true).
        controller.get().onOptionsItemSelected(menu.getItem(0));
        settle();
    }

    private void assertInstallerOpened() throws Exception {
        Intent installer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(UpdateProvider.URI, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Masking with the flag requires the read grant while allowing other flags to be set too.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // What the installer reads through the provider is the verified download.
        try (InputStream input = controller.get().getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(resource("update-a.apk"), input.readAllBytes());
        }
    }

    @Test public void startOffersNewerVersionAndWaitsSixHoursBeforeCheckingAgain() throws Exception {
        serve(PACKAGE, 2, null);
        start();
        AlertDialog offer = dialog("BS Charge 2.0", "Исправления\n\nСкачать обновление?");
        // latest.json now offers version 3, yet assertSame checks by identity that resuming shows
        // no new dialog.
        serve(PACKAGE, 3, null);
        controller.pause().resume();
        settle();
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void manualCheckAnswersNoUpdatesOrError() throws Exception {
        // No server is listening yet, so the automatic check on start has nothing to reach, and
        // nothing about it is asserted.
        start();
        // versionCode 1 equals the installed version, so the manual check reports that no update
        // exists.
        serve(PACKAGE, 1, null);
        checkFromMenu();
        dialog("Обновлений нет", "Установлена актуальная версия 1.0");
        // An update for another package is rejected with an error dialog titled with the app name.
        serve("org.example.other", 2, null);
        checkFromMenu();
        dialog("BS Charge", "Неверное приложение в обновлении");
    }

    @Test public void downloadVerifiesAndOpensInstaller() throws Exception {
        packageManager.setCanRequestPackageInstalls(true);
        serve(PACKAGE, 2, "update-a.apk");
        start();
        click("BS Charge 2.0");
        assertArrayEquals(resource("update-a.apk"), Files.readAllBytes(new File(controller.get().getCacheDir(), "update.apk").toPath()));
        assertInstallerOpened();
    }

    @Test public void installAsksForPermissionFirst() throws Exception {
        packageManager.setCanRequestPackageInstalls(false);
        serve(PACKAGE, 2, "update-a.apk");
        start();
        click("BS Charge 2.0");
        click("Разрешение на обновление");
        IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.getAction());
        assertEquals("package:" + PACKAGE, request.intent.getDataString());
        assertEquals(42, request.requestCode);
        packageManager.setCanRequestPackageInstalls(true);
        // The result arrives only after the permission is granted, and the next dialog's button
        // opens the installer.
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        click("Обновление загружено");
        assertInstallerOpened();
    }

    @Test public void downloadRejectsCorruptForeignOrUntrustedUpdates() throws Exception {
        packageManager.setCanRequestPackageInstalls(true);
        Path root = serve(PACKAGE, 2, "update-a.apk");
        // latest.json lists update-a's digest but the server now returns update-b, so the digest
        // check fails and neither the partial nor the final file may remain.
        Files.write(root.resolve("update.apk"), resource("update-b.apk"));
        start();
        click("BS Charge 2.0");
        dialog("BS Charge", "Файл повреждён. Повторите загрузку.");
        File cache = controller.get().getCacheDir();
        assertFalse(new File(cache, "update.part").exists());
        assertFalse(new File(cache, "update.apk").exists());

        // The digest now matches update-b, so the download passes that check and fails on the
        // signer, which differs from key A.
        serve(PACKAGE, 2, "update-b.apk");
        checkFromMenu();
        click("BS Charge 2.0");
        dialog("BS Charge", "Подпись обновления не совпадает с BS Charge");
        assertFalse(new File(cache, "update.apk").exists());

        Path latest = root.resolve("latest.json");
        // Turning the url's scheme into http makes the address fail the scheme check.
        Files.writeString(latest, Files.readString(latest).replace("https:", "http:"));
        checkFromMenu();
        click("BS Charge 2.0");
        dialog("BS Charge", "Недопустимый адрес обновления");
    }
}
