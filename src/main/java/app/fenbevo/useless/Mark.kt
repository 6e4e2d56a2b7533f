/*
 * Declares five named marks: Done, Now, Later, No and Skip.
 */
package app.fenbevo.useless

enum class Mark { Done, Now, Later, No, Skip }
