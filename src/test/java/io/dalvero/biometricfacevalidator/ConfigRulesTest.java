/*
 * Checks DocumentInfo.isValid against CPFs with right and wrong check digits, checks that
 * getFormattedBirthDate parses back with the dd/MM/yyyy pattern, and checks which builds throw:
 * IllegalStateException from FaceBiometricConfig when a mode lacks its document,
 * IllegalArgumentException from FaceMatchManagerConfig when the uuid or API URL is missing or
 * blank.
 */
package io.dalvero.biometricfacevalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.dalvero.biometricfacevalidator.model.DocumentInfo;
import io.dalvero.biometricfacevalidator.model.FaceMatchConfig;
import io.dalvero.biometricfacevalidator.model.FaceMatchManagerConfig;
import io.dalvero.biometricfacevalidator.model.ValidationMode;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/** DocumentInfo's validity rule and the refusals of the configs' build(). */
public class ConfigRulesTest {
    /**
     * Calendar months start at 0, so 2 is March and the date formats as 07/03/1990.
     */
    private static final Date BIRTH = new GregorianCalendar(1990, 2, 7).getTime();
    private static final DocumentInfo VALID = new DocumentInfo("529.982.247-25", BIRTH);

    @Test
    public void documentIsValidOnlyWithCheckedCpfAndBirthDate() {
        // 529982247 yields check digits 2 and 5: weights 10 down to 2 sum to 295 and 2950 mod 11
        // is 2; weights 11 down to 2 over the first ten digits sum to 347 and 3470 mod 11 is 5.
        assertTrue(VALID.isValid());
        assertTrue(new DocumentInfo("52998224725", BIRTH).isValid());
        // Ending -26 breaks the second check digit and -52 the first; ten and twelve digits fail
        // on length.
        assertFalse(new DocumentInfo("529.982.247-26", BIRTH).isValid());
        assertFalse(new DocumentInfo("529.982.247-52", BIRTH).isValid());
        assertFalse(new DocumentInfo("5299822472", BIRTH).isValid());
        assertFalse(new DocumentInfo("529982247250", BIRTH).isValid());
        // All ones would pass both check digits, each working out to 1, so only the same-digit
        // rule refuses it.
        assertFalse(new DocumentInfo("111.111.111-11", BIRTH).isValid());
        assertFalse(new DocumentInfo("52998224725", null).isValid());
    }

    @Test
    public void formattedBirthDateParsesBackAsTheActivityReadsIt() throws Exception {
        assertEquals("07/03/1990", VALID.getFormattedBirthDate());
        assertEquals(BIRTH, new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                .parse(VALID.getFormattedBirthDate()));
    }

    @Test
    public void documentModeNeedsAValidDocument() {
        // A missing document and one with a bad check digit are both refused, while a valid one
        // comes back as the same instance.
        assertThrows(IllegalStateException.class, () -> biometric(ValidationMode.LIVENESS_WITH_DOCUMENT).build());
        assertThrows(IllegalStateException.class, () -> biometric(ValidationMode.LIVENESS_WITH_DOCUMENT)
                .setDocumentInfo(new DocumentInfo("529.982.247-26", BIRTH)).build());
        assertEquals(VALID, biometric(ValidationMode.LIVENESS_WITH_DOCUMENT)
                .setDocumentInfo(VALID).build().getDocumentInfo());
        // Other modes do not check the document.
        biometric(ValidationMode.LIVENESS_ONLY).setDocumentInfo(new DocumentInfo("1", null)).build();
    }

    @Test
    public void exactModeNeedsADocumentInItsFaceMatchConfig() {
        // The exact mode is refused without a FaceMatchConfig and with one that has no document;
        // plain FACE_MATCH builds with neither.
        assertThrows(IllegalStateException.class, () -> biometric(ValidationMode.FACE_MATCH_EXACT).build());
        assertThrows(IllegalStateException.class, () -> biometric(ValidationMode.FACE_MATCH_EXACT)
                .setFaceMatchConfig(new FaceMatchConfig(true)).build());
        assertEquals("52998224725", biometric(ValidationMode.FACE_MATCH_EXACT)
                .setFaceMatchConfig(new FaceMatchConfig("52998224725", false)).build()
                .getFaceMatchConfig().getDocument());
        biometric(ValidationMode.FACE_MATCH).build();
    }

    @Test
    public void managerConfigNeedsUuidAndApiUrl() {
        assertThrows(IllegalArgumentException.class, () -> new FaceMatchManagerConfig.Builder().setUuid("u").build());
        assertThrows(IllegalArgumentException.class, () -> new FaceMatchManagerConfig.Builder().setApiUrl("http://a").build());
        // Whitespace-only values count as missing, like absent ones.
        assertThrows(IllegalArgumentException.class, () -> new FaceMatchManagerConfig.Builder()
                .setApiUrl("http://a").setUuid("  ").build());
        assertThrows(IllegalArgumentException.class, () -> new FaceMatchManagerConfig.Builder()
                .setApiUrl(" ").setUuid("u").build());
        assertEquals("u", new FaceMatchManagerConfig.Builder().setApiUrl("http://a").setUuid("u").build().getUuid());
    }

    private static FaceBiometricConfig.Builder biometric(ValidationMode mode) {
        return new FaceBiometricConfig.Builder().setValidationMode(mode);
    }
}
