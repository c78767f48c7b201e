/*
 * Declares four commissioning phase kinds that carry no value beyond name and ordinal.
 */
package brivenia.io.bondcommons.enums

enum class CommissionPhaseType {
    SETUP,
    IDENTIFYING,
    CREATING,
    TEST;
}
