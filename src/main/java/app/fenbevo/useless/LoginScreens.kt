/*
 * Keeps a fixed set of three names: Email, Code and WelcomeAccount.
 */
package app.fenbevo.useless

internal val loginScreens = setOf("Email", "Code", "WelcomeAccount")
