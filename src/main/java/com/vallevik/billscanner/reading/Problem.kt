package com.vallevik.billscanner.reading

/** A complaint about a page image that the phone can judge by itself; [toString] is the user's wording. */
enum class Problem(private val text: String) {
    UNREADABLE("The picture could not be opened as an image"),
    TOO_SMALL("The picture is too small to read the small print"),
    TOO_DARK("The picture is too dark"),
    BLURRED("The picture looks blurred");

    override fun toString(): String = text
}

/** What the quality check found; a page with any problem is poor and waits for the user's decision. */
data class Quality(val problems: List<Problem>) {
    val poor: Boolean get() = problems.isNotEmpty()
}
