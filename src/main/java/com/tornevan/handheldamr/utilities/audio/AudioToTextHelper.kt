/*
 * Transcribes a WAV file with one Speech SDK recognition pass, using the key and region from the
 * "asr_setup" setting and the user's language. It returns the recognized text, an empty string
 * when the result is not recognized speech, or "error" when anything throws. The nested interface
 * lets a listener receive a transcript.
 */
package com.tornevan.handheldamr.utilities.audio

import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.models.Settings
import com.tornevan.handheldamr.models.User
import com.microsoft.cognitiveservices.speech.CancellationDetails
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig

object AudioToTextHelper
{
    fun recognize(filepath: String): String
    {
        // The setting may be null; the safe calls then hand null key and region to
        // fromSubscription.
        val setting = Settings.getSetting("asr_setup")
        try
        {
            // The configs and the recognizer hold native handles and the open wave file until
            // they are closed, whatever the outcome.
            SpeechConfig.fromSubscription(setting?.getString("asr_key"), setting?.getString("asr_region")).use { speechConfig ->
                speechConfig.speechRecognitionLanguage = User.language
                AudioConfig.fromWavFileInput(filepath).use { audioConfig ->
                    SpeechRecognizer(speechConfig, audioConfig).use { recognizer ->
                        val future = recognizer.recognizeOnceAsync()
                        // Blocks the calling thread until the first utterance ends.
                        val result = future.get()
                        var msg = result.text

                        if (result.reason != ResultReason.RecognizedSpeech)
                        {
                            // Error details exist only for cancelled results; NoMatch and other
                            // reasons log an empty tail.
                            val cancellation = if (result.reason == ResultReason.Canceled)  CancellationDetails.fromResult(result).errorDetails else ""
                            Logger.e("Recognition failed with " + result.reason + ". Did you enter your subscription?" + System.lineSeparator() + cancellation)
                            msg = ""
                        }
                        return msg
                    }
                }
            }
        }
        catch (e: Exception)
        {
            Logger.e(e)
            // Keeps thrown failures apart from unrecognized audio, which returns "".
            return "error"
        }
    }

    interface AsrCallback
    {
        fun onAudioRecognized(predictedTx: String?)
    }
}
