package io.dalvero.biometricfacevalidator.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Documento (CPF e data de nascimento) usado no modo LIVENESS_WITH_DOCUMENT
 */
public class DocumentInfo {
    private final String cpf;
    private final Date birthDate;

    public DocumentInfo(String cpf, Date birthDate) {
        this.cpf = cpf;
        this.birthDate = birthDate;
    }

    public String getCpf() {
        return cpf;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    /**
     * Data de nascimento no formato dd/MM/yyyy, o mesmo que BiometricValidationActivity lê.
     */
    public String getFormattedBirthDate() {
        if (birthDate == null) return "";
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(birthDate);
    }

    /**
     * Válido quando há data de nascimento e o CPF tem 11 dígitos com os dígitos verificadores
     * corretos (pontuação ignorada).
     */
    public boolean isValid() {
        if (birthDate == null || cpf == null) return false;
        String digits = cpf.replaceAll("\\D", "");
        if (digits.length() != 11 || digits.chars().distinct().count() == 1) return false;
        return checkDigit(digits, 9) == digits.charAt(9) - '0'
                && checkDigit(digits, 10) == digits.charAt(10) - '0';
    }

    private static int checkDigit(String digits, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (digits.charAt(i) - '0') * (length + 1 - i);
        }
        int rest = (sum * 10) % 11;
        return rest == 10 ? 0 : rest;
    }
}
