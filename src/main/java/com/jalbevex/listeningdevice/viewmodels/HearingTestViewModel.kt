/*
 * Holds hearing test progress and the current decibel value as LiveData, both starting at zero.
 * Only the setters write them, and they use value, so they must be called on the main thread.
 */
package com.jalbevex.listeningdevice.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HearingTestViewModel : ViewModel() {

    private val _testProgress: MutableLiveData<Int> = MutableLiveData(0)
    val testProgress: LiveData<Int> = _testProgress

    private val _currentDb: MutableLiveData<Double> = MutableLiveData(0.0)
    val currentDb: LiveData<Double> = _currentDb


    fun setTestProgress(progress: Int) {
        _testProgress.value = progress
    }

    fun setCurrentDb(db: Double) {
        _currentDb.value = db
    }

}
