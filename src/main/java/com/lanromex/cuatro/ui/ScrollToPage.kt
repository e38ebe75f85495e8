package com.lanromex.cuatro.ui

import androidx.compose.foundation.pager.PagerState

/** Anima el pager hasta la página [i]. */
suspend fun scrollToPage(pager: PagerState, i: Int) = pager.animateScrollToPage(i)
