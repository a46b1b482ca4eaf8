package com.vallevik.billscanner.ui.cards

/**
 * How a [FormField] is edited and posted. BOOLEAN is the on/off switch (its answer is "true" or
 * "false"); CHECKLIST and MULTISELECT hold several values joined by [MULTI_SEPARATOR].
 */
enum class FieldKind { TEXT, TEXTAREA, NUMBER, DATE, BOOLEAN, SELECT, MULTISELECT, MONEY, CHECKLIST }
