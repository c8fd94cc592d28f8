/*
 * Declares an empty final class with no members or behavior.
 */
package com.tallanor.app;

public final class TallanorBiometricVaultModuleBackports {
}
