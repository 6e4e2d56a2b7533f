/*
 * Declares AccountChanged, an Exception subclass that carries no message or cause.
 */
package app.fenbevo.useless

class AccountChanged : Exception()
