/*
 * Checks a remote JSON manifest for a newer build of the app, downloads the APK it names and hands
 * that file to the system installer. checkUpdates runs on resume, limited to once every six hours,
 * or when the user asks. It fetches and validates the manifest on one background thread, then
 * offers the download on the UI thread. downloadUpdate streams the file while hashing it, checks
 * the hash and verifyApk, and moves the file into place. installUpdate verifies again, asks for
 * install permission if needed, and onActivityResult resumes the install once the permission is
 * granted. The updateBusy flag and the pendingUpdate manifest carry state between these steps.
 */
package net.pelrerex.charge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends BaseActivity {
    /**
     * Manifest address; it goes through the same address checks in connection as the download URL
     * taken from the manifest.
     */
    private static final String LATEST = "https://updates.example/downloads/android/latest.json";
    /**
     * Request code for the unknown-sources settings screen, matched again in onActivityResult.
     */
    private static final int INSTALL_PERMISSION = 42;

    /**
     * A single thread runs manifest fetches and downloads one after another; onDestroy interrupts
     * it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set before a background job starts and cleared in that job's UI callback, so a second check
     * or download is refused while one is running.
     */
    private boolean updateBusy;
    /**
     * Manifest of the APK that has been downloaded and verified; installUpdate reads the expected
     * versionCode from it and does nothing while it is null.
     */
    private JSONObject pendingUpdate;

    @Override protected void onResume() {
        super.onResume();
        // Automatic check, so checkUpdates returns early if the last successful check was under
        // six hours ago.
        checkUpdates(false);
    }

    @Override protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the return from the settings screen opened by installUpdate, and only when
        // the permission was granted and a verified download is waiting; otherwise the user can
        // retry later.
        if (requestCode == INSTALL_PERMISSION
                && getPackageManager().canRequestPackageInstalls() && pendingUpdate != null) {
            new AlertDialog.Builder(this)
                    .setTitle("Обновление загружено")
                    .setMessage("Установить новую версию BS Charge?")
                    .setPositiveButton("Установить", (dialog, which) -> installUpdate())
                    .setNegativeButton("Позже", null)
                    .show();
        }
    }

    /**
     * If the lookup throws, 1 is returned, so any manifest versionCode above 1 counts as newer.
     */
    private long versionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ignored) { return 1; }
    }

    /**
     * Posts the action to the UI thread and drops it when the activity is finishing or destroyed,
     * so background results don't build dialogs on a closing window.
     */
    private void ui(Runnable action) {
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) action.run(); });
    }

    private HttpURLConnection connection(String address) throws Exception {
        Uri uri = Uri.parse(address);
        // The manifest address and the download address both must pass trusted(uri) and have a
        // path under /downloads/android/, or the method throws before any connection opens.
        if (!trusted(uri) || !uri.getPath().startsWith("/downloads/android/")) {
            throw new Exception("Недопустимый адрес обновления");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Redirects aren't followed, so only the address that passed the checks above is fetched.
        // A 3xx response fails the HTTP_OK check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // getResponseCode sends the request and blocks, which is why callers use this only on the
        // worker thread; any status other than 200 disconnects and throws.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new Exception("Обновление пока недоступно на сервере");
        }
        return connection;
    }

    /**
     * When manual is true the six-hour limit is skipped and both the "no updates" and error
     * dialogs are shown; automatic checks fail without showing anything.
     */
    @Override protected void checkUpdates(boolean manual) {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // 6 × 60 × 60 × 1000 = 21,600,000 ms; a stored check only 4 hours old (14,400,000 ms)
        // makes an automatic call return here.
        if (updateBusy || (!manual && now - prefs.getLong("lastUpdateCheck", 0) < 6L * 60L * 60L * 1000L)) return;
        updateBusy = true;
        worker.execute(() -> {
            try {
                HttpURLConnection connection = connection(LATEST);
                byte[] bytes;
                try (InputStream input = connection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The size test runs before each write, so a chunk that would take the
                        // manifest past 65,536 bytes aborts the check.
                        if (output.size() + read > 64 * 1024) throw new Exception("Неверный манифест обновления");
                        output.write(buffer, 0, read);
                    }
                    bytes = output.toByteArray();
                } finally {
                    connection.disconnect();
                }
                // getString and getInt throw when a key is missing, which reaches the catch below
                // just like the explicit rejections.
                JSONObject manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                if (!getPackageName().equals(manifest.getString("packageId"))) {
                    throw new Exception("Неверное приложение в обновлении");
                }
                if (manifest.getInt("minSdk") > Build.VERSION.SDK_INT) {
                    throw new Exception("Новая версия требует более новой версии Android");
                }
                // Only 64 lowercase hex characters pass, the same form downloadUpdate builds with
                // %02x, so the later string comparison can match.
                if (!manifest.getString("sha256").matches("[0-9a-f]{64}")) {
                    throw new Exception("Неверная контрольная сумма обновления");
                }
                // The time is stored only after every check passes, so a failed check is tried
                // again on the next resume.
                prefs.edit().putLong("lastUpdateCheck", System.currentTimeMillis()).apply();
                ui(() -> {
                    updateBusy = false;
                    // optLong gives 0 for a missing versionCode, which is never above the
                    // installed version, so such a manifest offers nothing.
                    long latest = manifest.optLong("versionCode");
                    if (latest > versionCode()) {
                        new AlertDialog.Builder(this)
                                .setTitle("BS Charge " + manifest.optString("versionName"))
                                .setMessage(manifest.optString("notes", "Доступна новая версия приложения.") + "\n\nСкачать обновление?")
                                .setPositiveButton("Скачать", (dialog, which) -> downloadUpdate(manifest))
                                .setNegativeButton("Позже", null)
                                .show();
                    } else if (manual) {
                        new AlertDialog.Builder(this)
                                .setTitle("Обновлений нет")
                                .setMessage("Установлена актуальная версия " + versionName())
                                .setPositiveButton("Хорошо", null)
                                .show();
                    }
                });
            } catch (Exception error) {
                // getMessage may be null; error() then shows its generic text.
                ui(() -> { updateBusy = false; if (manual) error(error.getMessage()); });
            }
        });
    }

    private void downloadUpdate(JSONObject manifest) {
        // Refuses while a check or download runs; the flag is cleared by the UI callbacks of the
        // job below.
        if (updateBusy) return;
        updateBusy = true;
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Загружаем обновление…");
        // Not cancelable, so no other update action starts while the worker writes; both outcome
        // callbacks dismiss it.
        progress.setCancelable(false);
        progress.show();
        worker.execute(() -> {
            // The download goes to update.part first, so an incomplete or rejected file never
            // replaces update.apk.
            File partial = new File(getCacheDir(), "update.part");
            try {
                HttpURLConnection connection = connection(manifest.getString("url"));
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream();
                        FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    long total = 0;
                    // The size count, file write and hash update cover the same bytes, so the
                    // digest is that of the stored file; passing 52,428,800 bytes throws before
                    // that chunk is written.
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        if (total > 50L * 1024L * 1024L) throw new Exception("Слишком большой файл обновления");
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                    }
                } finally {
                    connection.disconnect();
                }
                StringBuilder actual = new StringBuilder();
                // Each byte is masked to 0–255 and printed as two lowercase hex digits, for
                // example byte -1 becomes "ff", giving 64 characters to compare with the manifest.
                for (byte item : digest.digest()) actual.append(String.format("%02x", item & 0xff));
                if (!actual.toString().equals(manifest.getString("sha256"))) {
                    throw new Exception("Файл повреждён. Повторите загрузку.");
                }
                // A matching hash only ties the file to the manifest; verifyApk also checks
                // package name, version and signer against the installed app.
                verifyApk(partial, manifest.getLong("versionCode"));
                File apk = new File(getCacheDir(), "update.apk");
                // Any older update.apk is deleted before the rename; if either step fails the
                // catch removes update.part.
                if (apk.exists() && !apk.delete()) throw new Exception("Не удалось заменить файл обновления");
                if (!partial.renameTo(apk)) throw new Exception("Не удалось сохранить обновление");
                ui(() -> {
                    progress.dismiss();
                    updateBusy = false;
                    // Set only after verification, so installUpdate and onActivityResult act on a
                    // checked file.
                    pendingUpdate = manifest;
                    installUpdate();
                });
            } catch (Exception error) {
                // The result is ignored; the file may not exist if the failure came before it was
                // opened.
                partial.delete();
                ui(() -> {
                    progress.dismiss();
                    updateBusy = false;
                    error(error.getMessage());
                });
            }
        });
    }

    // The APK must be this app, carry the expected newer version and the installed app's single signer.
    private void verifyApk(File file, long expectedVersion) throws Exception {
        // From API 28 the signing-certificate flag and signingInfo are used, before that the older
        // signatures field; both packages use the same branch, so their signers are compared
        // alike.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo applicant = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), flags);
        // expectedVersion <= versionCode() rejects an equal or older version even when manifest
        // and APK agree, e.g. installed 12, manifest and APK 12 fails here.
        if (applicant == null || !getPackageName().equals(applicant.packageName)
                || applicant.versionCode != expectedVersion || expectedVersion <= versionCode()) {
            throw new Exception("Неверная версия APK");
        }
        Signature[] actual = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? applicant.signingInfo.getApkContentsSigners() : applicant.signatures;
        Signature[] trusted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Exactly one signer is required on each side; missing signer data or several signers fail
        // instead of comparing a subset.
        if (actual == null || trusted == null || actual.length != 1 || trusted.length != 1 || !trusted[0].equals(actual[0])) {
            throw new Exception("Подпись обновления не совпадает с BS Charge");
        }
    }

    /**
     * Verifies update.apk again each time, since the file stays in the cache between the download
     * and a later permission grant.
     */
    private void installUpdate() {
        try {
            if (pendingUpdate == null) return;
            verifyApk(new File(getCacheDir(), "update.apk"), pendingUpdate.getLong("versionCode"));
            // Without install permission, opens this app's unknown-sources settings with
            // INSTALL_PERMISSION; onActivityResult calls back here once it is granted.
            if (!getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(this)
                        .setTitle("Разрешение на обновление")
                        .setMessage("Разрешите BS Charge устанавливать обновления в следующем окне Android.")
                        .setPositiveButton("Открыть настройки", (dialog, which) -> startActivityForResult(
                                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + getPackageName())), INSTALL_PERMISSION))
                        .setNegativeButton("Позже", null)
                        .show();
                return;
            }
            // The installer gets UpdateProvider.URI together with a read grant for that content
            // URI.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateProvider.URI, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception error) {
            error("Не удалось открыть установщик. " + error.getMessage());
        }
    }

    /**
     * Single-button dialog; a null message becomes the generic check-failed text.
     */
    private void error(String message) {
        new AlertDialog.Builder(this)
                .setTitle("BS Charge")
                .setMessage(message == null ? "Не удалось проверить обновление. Повторите позже." : message)
                .setPositiveButton("Понятно", null)
                .show();
    }
}
