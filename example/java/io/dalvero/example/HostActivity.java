/*
 * Hosts the library inside an activity so that any flow can be driven by settings and every
 * outcome kept as a line of text. onCreate builds the layout, the validation launcher and the two
 * manager objects from the settings. startFlow then picks one of them by the flow setting and
 * starts it. The callbacks turn each result into a line through write. end both writes and sets
 * done, which is how a caller polling this activity learns the flow is over; the access-control
 * callbacks mostly only write, and they set done when the session reports PARADA.
 */
package io.dalvero.example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;

import io.dalvero.biometricfacevalidator.BiometricValidationLauncher;
import io.dalvero.biometricfacevalidator.DeviceIdHelper;
import io.dalvero.biometricfacevalidator.FaceBiometricConfig;
import io.dalvero.biometricfacevalidator.FaceMatchManager;
import io.dalvero.biometricfacevalidator.FaceMatchManagerLauncher;
import io.dalvero.biometricfacevalidator.FaceMatchUpload;
import io.dalvero.biometricfacevalidator.ThemeHelper;
import io.dalvero.biometricfacevalidator.acesso.AccessControlConfig;
import io.dalvero.biometricfacevalidator.acesso.AccessControlSession;
import io.dalvero.biometricfacevalidator.acesso.AccessControlState;
import io.dalvero.biometricfacevalidator.crypto.DalveRoNative;
import io.dalvero.biometricfacevalidator.model.DocumentInfo;
import io.dalvero.biometricfacevalidator.model.DocumentValidationResult;
import io.dalvero.biometricfacevalidator.model.FaceMatchConfig;
import io.dalvero.biometricfacevalidator.model.FaceMatchManagerConfig;
import io.dalvero.biometricfacevalidator.model.FaceMatchResult;
import io.dalvero.biometricfacevalidator.model.Transaction;
import io.dalvero.biometricfacevalidator.model.ValidationMode;
import io.dalvero.biometricfacevalidator.model.ValidationResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host app's screen: embeds the library as an app would and writes every callback's result to
 * the screen and to standard output, one line of {@code key=value} words each, the callback's name
 * first and any message last. Settings come from the Intent extras, else from system properties:
 * flow, person, cpf, birthDate, document, name, uniqueId, challenges, image, label, locale, theme,
 * apiUrl, uuid.
 */
public class HostActivity extends AppCompatActivity implements
        BiometricValidationLauncher.ValidationResultCallback, FaceMatchManager.FaceMatchManagerCallback,
        FaceMatchManagerLauncher.FaceMatchManagerCallback, FaceMatchUpload.Callback, AccessControlSession.Callback {

    /** Every line written so far. */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    /** True once the flow's last callback has arrived. */
    public volatile boolean done;
    private TextView screen;
    private PreviewView previewView;
    private BiometricValidationLauncher validation;
    private FaceMatchManager manager;
    private FaceMatchManagerLauncher managerLauncher;
    private AccessControlSession session;

    /**
     * An extra wins over a system property, and an empty value counts as absent. An extra set to
     * the empty string does not fall through to the system property: it gives the fallback
     * directly. With a null fallback the result is null when neither source has a non-empty value.
     */
    public String setting(String key, String fallback) {
        String value = getIntent().getStringExtra(key);
        if (value == null) value = System.getProperty(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before the library's screens apply the same mode, so they do not recreate this one.
        ThemeHelper.applyTheme(ThemeHelper.parseThemeMode(setting("theme", "system")));
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        screen = new TextView(this);
        previewView = new PreviewView(this);
        root.addView(screen);
        // A height of zero with weight 1 gives the preview all the vertical space the text view
        // leaves; the access session is started on this view.
        root.addView(previewView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // document has no fallback here, so the exact flow passes null to FaceMatchConfig when no
        // document setting is given.
        String flow = setting("flow", "liveness"), document = setting("document", null);
        // Only the exact word off turns challenges off; an unset or any other value keeps them on.
        boolean challenges = !"off".equals(setting("challenges", "on"));
        FaceBiometricConfig.Builder config = new FaceBiometricConfig.Builder()
                .setApiUrl(setting("apiUrl", null)).setUuid(uuid())
                .setLocale(setting("locale", null)).setThemeMode(setting("theme", null));
        try {
            // Any other flow name, including the default liveness and the add, edit, upload,
            // access and native flows, leaves the validation mode unset on this builder.
            if (flow.equals("document")) {
                config.setValidationMode(ValidationMode.LIVENESS_WITH_DOCUMENT)
                        .setDocumentInfo(new DocumentInfo(setting("cpf", null), birthDate()));
            } else if (flow.equals("facematch")) {
                config.setValidationMode(ValidationMode.FACE_MATCH).setFaceMatchConfig(new FaceMatchConfig(challenges));
            } else if (flow.equals("exact")) {
                config.setValidationMode(ValidationMode.FACE_MATCH_EXACT)
                        .setFaceMatchConfig(new FaceMatchConfig(document, challenges));
            }
            // build() and the constructor sit inside the try, so a failure in either leaves
            // validation null. It also ends the run with onConfigError, and because done is then
            // set, startFlow never reaches validation.launch with a null launcher.
            validation = new BiometricValidationLauncher(this, this, config.build());
        } catch (IllegalStateException e) {
            end("onConfigError message=" + e.getMessage());
        }
        try {
            // Both manager objects are built for every flow, with pt-BR and system as defaults
            // where the validation config gets null. A failure here ends the run only for the add
            // and edit flows; add-user and edit-user match too, since they start with those words.
            FaceMatchManagerConfig managerConfig = new FaceMatchManagerConfig.Builder()
                    .setApiUrl(setting("apiUrl", null)).setUuid(uuid())
                    .setLocale(setting("locale", "pt-BR")).setThemeMode(setting("theme", "system")).build();
            manager = new FaceMatchManager(this, this, managerConfig);
            managerLauncher = new FaceMatchManagerLauncher(this, this, managerConfig);
        } catch (IllegalArgumentException e) {
            // Without apiUrl or uuid; the other flows show the library's own handling of that.
            if (flow.startsWith("add") || flow.startsWith("edit")) end("onConfigError message=" + e.getMessage());
        }
    }

    /** Starts the flow named by the {@code flow} setting; the result comes to the callbacks below. */
    public void startFlow() {
        // After a configuration error in onCreate, done is already set, so nothing is launched and
        // that error line stays the run's only outcome.
        if (done) return;
        // document falls back to cpf, so a CPF given only as cpf still reaches the add, edit,
        // upload and native calls.
        String document = setting("document", setting("cpf", null)), name = setting("name", null);
        switch (setting("flow", "liveness")) {
            case "add": managerLauncher.addPerson(this, document, name, 1); break;
            case "edit": managerLauncher.editPerson(this, setting("uniqueId", null), document, name, 1); break;
            case "add-user": manager.addUser(this, document, 1); break;
            case "edit-user": manager.editUser(this, document, 1); break;
            case "upload":
                String image = setting("image", null);
                // With no image setting, the upload sends a drawn 480 by 640 still of the person
                // setting. With one, a file that cannot be read or decoded yields a null bitmap.
                Bitmap bitmap = image == null ? SimulatedPerson.of(setting("person", "ana")).still(480, 640)
                        : decodeFile(image);
                new FaceMatchUpload(this, setting("apiUrl", null), uuid()).addPerson(bitmap, document, name, 1, this);
                break;
            case "access":
                // Kept in a field so stopAccess and onDeny can reach it; only the access case
                // creates it.
                session = new AccessControlSession(this, new AccessControlConfig.Builder()
                        .setApiUrl(setting("apiUrl", null)).setUuid(uuid())
                        .setTerminalLabel(setting("label", null)).build(), this);
                session.start(previewView, this);
                break;
            case "native":
                // The text is encrypted and passed back through decryptData, and the generated
                // payload is also passed through decryptData so it prints in readable form. The
                // run ends at once because no callback follows.
                String text = setting("text", "hello"), encrypted = DalveRoNative.encryptData(text);
                String decrypted = DalveRoNative.decryptData(encrypted);
                String payload = DalveRoNative.decryptData(DalveRoNative.generateAuthPayloadData(this, uuid(),
                        ValidationMode.LIVENESS_ONLY, document, setting("birthDate", null),
                        DeviceIdHelper.getOrCreateDeviceId(this), UUID.randomUUID().toString()));
                end("onNative encrypted=" + encrypted + " decrypted=" + decrypted
                        + " roundTrip=" + text.equals(decrypted) + " payload=" + payload);
                break;
            // liveness and any unrecognised flow name land here and use the launcher built in
            // onCreate.
            default: validation.launch(this);
        }
    }

    /** Ends the access-control flow. */
    public void stopAccess() {
        // Null-checked because onDestroy calls this in every flow, while a session exists only
        // after startFlow ran the access case.
        if (session != null) session.stop();
    }

    @Override
    protected void onDestroy() {
        // Stops the access session before the activity goes, so it does not outlive its preview.
        stopAccess();
        super.onDestroy();
    }

    private String uuid() {
        return setting("uuid", "example-host");
    }

    /** The image file as a Bitmap, or null (read here: decodeFile needs java.io opened to Robolectric). */
    private static Bitmap decodeFile(String path) {
        try {
            byte[] bytes = Files.readAllBytes(Path.of(path));
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
    }

    private Date birthDate() {
        try {
            // An unset birthDate arrives as the empty string, which fails to parse, so a missing
            // or malformed date gives null rather than an exception. The pattern is day, month,
            // then four-digit year. SimpleDateFormat is lenient by default, so an out-of-range day
            // rolls into the next month instead of failing.
            return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).parse(setting("birthDate", ""));
        } catch (ParseException e) {
            return null;
        }
    }

    /** Writes one line to the screen, to standard output and to {@link #lines}. */
    public void write(String line) {
        lines.add(line);
        System.out.println(line);
        // lines and standard output are updated at once on the calling thread, while runOnUiThread
        // keeps the TextView update on the main thread whichever thread the callback comes from.
        runOnUiThread(() -> screen.append(line + "\n"));
    }

    private void end(String line) {
        write(line);
        // done is set after the line is stored, so a caller that sees done can already find that
        // line in lines.
        done = true;
    }

    @Override
    public void onValidationComplete(ValidationResult r) {
        // Only the face bitmap's size is reported, or none when the result carries no bitmap.
        Bitmap face = r.getFaceBitmap();
        StringBuilder line = new StringBuilder("onValidationComplete success=").append(r.isSuccess())
                .append(" confidence=").append(r.getVivacityConfidence())
                .append(" image=").append(face == null ? "none" : face.getWidth() + "x" + face.getHeight());
        DocumentValidationResult d = r.getDocumentResult();
        // Document and face-match details are appended only when the result carries them. For a
        // result with neither, the line goes straight from image to message.
        if (d != null) {
            line.append(" name=").append(d.getFullName()).append(" cpf=").append(d.getDocument())
                    .append(" birthDate=").append(d.getDateOfBirth())
                    .append(" similarity=").append(d.getFacialBiometrics().getSimilarity())
                    .append(" available=").append(d.getFacialBiometrics().isAvailable());
        }
        FaceMatchResult m = r.getFaceMatchResult();
        if (m != null) {
            line.append(" match=").append(m.isMatch()).append(" uniqueId=").append(m.getUniqueID())
                    .append(" name=").append(m.getFullName()).append(" document=").append(m.getDocument())
                    .append(" similarity=").append(m.getSimilarity());
        }
        // message is appended last, as the class comment's line format requires.
        end(line.append(" message=").append(r.getMessage()).toString());
    }

    @Override
    public void onSuccess(Transaction transaction) {
        // Routes the one-argument success to the two-argument form, which then prints
        // uniqueId=null.
        onSuccess(transaction, null);
    }

    @Override
    public void onSuccess(Transaction transaction, String uniqueId) {
        // transaction is null-checked so a success without one still writes a line and ends the
        // run.
        end("onSuccess code=" + (transaction == null ? null : transaction.getCode()) + " uniqueId=" + uniqueId
                + " message=" + (transaction == null ? null : transaction.getMessage()));
    }

    @Override
    public void onError(String message) {
        end("onError message=" + message);
    }

    @Override
    public void onCancel() {
        end("onCancel");
    }

    @Override
    public void onStateChanged(AccessControlState state) {
        write("onStateChanged state=" + state);
        // Every state change is written, but only PARADA marks the access flow finished; the other
        // access callbacks only write.
        if (state == AccessControlState.PARADA) done = true;
    }

    @Override
    public void onPresence(boolean present) {
        write("onPresence present=" + present);
    }

    @Override
    public void onAuthorize(String uniqueId, String fullName, String document, Double similarity) {
        write("onAuthorize uniqueId=" + uniqueId + " name=" + fullName + " document=" + document + " similarity=" + similarity);
    }

    @Override
    public void onRevoke() {
        write("onRevoke");
    }

    @Override
    public void onUnknown() {
        write("onUnknown");
    }

    @Override
    public void onDeny(String reason) {
        write("onDeny message=" + reason);
        // Refused before starting (no camera permission): the session stays stopped.
        if (session.getState() == AccessControlState.PARADA) done = true;
    }

    @Override
    public void onDenyPermission(String message) {
        write("onDenyPermission message=" + message);
    }

    @Override
    public void onIdle() {
        write("onIdle");
    }
}
