package app.fenbevo.useless

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import org.json.JSONObject

// Once a detail is loaded, open the sheet fully and scroll it to the end.
@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun expandOutlineAndScroll(sheet: SheetState, scroll: ScrollState, detail: MutableState<JSONObject?>) {
    // Without a loaded detail nothing happens and the sheet stays as it is.
    if (detail.value == null) return
    sheet.expand()
    delay(300)
    // maxValue is read only after the sheet has expanded and 300 ms have passed.
    scroll.animateScrollTo(scroll.maxValue)
}
