/*
 * Steps of an update check; Available carries the release that was found.
 */
package app.fenbevo.useless

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object Current : UpdateState
    data class Available(val release: ApkRelease) : UpdateState
    data object Failed : UpdateState
}
