package io.brivenia.bondapp.widget

//region Consts
private const val PROGRESS_BAR_MAX = 100
//endregion
