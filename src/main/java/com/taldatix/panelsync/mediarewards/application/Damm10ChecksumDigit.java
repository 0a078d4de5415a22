package com.taldatix.panelsync.mediarewards.application;

/**
 * Damm check digit over decimal digits. An eight-digit sign-in code carries its check digit last,
 * so a mistyped digit or two swapped neighbours are caught before the code is sent.
 */
public final class Damm10ChecksumDigit {

    /**
     * The weakly totally anti-symmetric quasigroup of order 10: row is the interim digit, column
     * the next digit of the input.
     */
    private static final int[][] TABLE = {
            {0, 3, 1, 7, 5, 9, 8, 6, 4, 2},
            {7, 0, 9, 2, 1, 5, 4, 8, 6, 3},
            {4, 2, 0, 6, 8, 7, 1, 3, 5, 9},
            {1, 7, 5, 0, 9, 8, 3, 4, 2, 6},
            {6, 1, 2, 3, 0, 4, 5, 9, 7, 8},
            {3, 6, 7, 4, 2, 0, 9, 5, 8, 1},
            {5, 8, 6, 9, 7, 2, 0, 1, 3, 4},
            {8, 9, 4, 5, 3, 6, 2, 0, 1, 7},
            {9, 4, 3, 8, 6, 1, 7, 2, 0, 5},
            {2, 5, 8, 1, 4, 3, 6, 7, 9, 0}
    };

    private Damm10ChecksumDigit() {
    }

    /**
     * True when the digits, check digit included, end at interim digit 0. Any character that is
     * not a decimal digit makes the number invalid.
     */
    public static boolean validate(String number) {
        int interim = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = Character.digit(number.charAt(i), 10);
            if (digit < 0) {
                return false;
            }
            interim = TABLE[interim][digit];
        }
        return interim == 0;
    }
}
