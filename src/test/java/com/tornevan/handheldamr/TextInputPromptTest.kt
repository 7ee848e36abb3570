package com.tornevan.handheldamr

import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import com.tornevan.handheldamr.models.CharLengthGreaterThanMaxException
import com.tornevan.handheldamr.models.CharLengthLessThanMinException
import com.tornevan.handheldamr.models.FloatGreaterThanMaxException
import com.tornevan.handheldamr.models.FloatLessThanMinException
import com.tornevan.handheldamr.models.InputEmptyException
import com.tornevan.handheldamr.models.IntGreaterThanMaxException
import com.tornevan.handheldamr.models.IntLessThanMinException
import com.tornevan.handheldamr.models.InvalidFormatException
import com.tornevan.handheldamr.models.prompts.PromptState
import com.tornevan.handheldamr.models.prompts.TextInputPrompt
import com.tornevan.handheldamr.ui.RecordingCompleteViewFragment
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 14: the text-input prompt of PIN 310001's script (age int 18..99, postcode [0-9]{5}, height float, glasses yes/no, hand dropdown). */
@RunWith(RobolectricTestRunner::class)
class TextInputPromptTest {
    @get:Rule
    val server = ServerRule()
    private val run = SessionRun()

    @After
    fun end() = run.close()

    @Test
    fun ageBelowItsMinIsRefusedAndValidAnswersAreWrittenAsJsonAndSubmitted() {
        val main = run.at("INP01")
        val prompt = main.getPrompt() as TextInputPrompt
        val view = main.shownFragment()!!.view!!
        val fields = view.findViewById<LinearLayout>(R.id.fields_container)
        // Fields are taken by child index: 0 age, 1 postcode and 2 height, with spinners at 4 and
        // 6; this test leaves children 3 and 5 untouched.
        val age = fields.getChildAt(0) as TextInputLayout
        age.editText!!.setText("12")
        (fields.getChildAt(1) as TextInputLayout).editText!!.setText("12345")
        (fields.getChildAt(2) as TextInputLayout).editText!!.setText("1.8")
        (fields.getChildAt(4) as Spinner).setSelection(1)
        (fields.getChildAt(6) as Spinner).setSelection(2)
        view.findViewById<View>(R.id.btn_submit).tap()
        // Age 12 is under 18, so only the age field shows the less-than-min message formatted with
        // that bound; the valid postcode field gets no error.
        assertEquals(main.getString(R.string.text_input_less_than_min, "18"), age.error?.toString())
        assertNull((fields.getChildAt(1) as TextInputLayout).error)
        // A refused submit must leave no answer file, keep the state NEW and leave the same prompt
        // current.
        assertFalse(File(prompt.file.filePath).exists())
        assertEquals(PromptState.NEW, prompt.state)
        assertSame(prompt, main.getPrompt())

        // Only the age is corrected; the other fields keep what they held during the refused
        // attempt.
        age.editText!!.setText("42")
        view.findViewById<View>(R.id.btn_submit).tap()
        assertNull(age.error)
        assertEquals(PromptState.SUBMITTED, prompt.state)
        waitUntil { main.shownFragment() is RecordingCompleteViewFragment }
        val json = JSONArray(server.uploaded(run.pin, prompt.file.filePath).readText())
        assertEquals(listOf("Age", "Postcode", "Height in metres", "Do you wear glasses?", "Hand holding the phone"),
                (0 until json.length()).map { json.getJSONObject(it).getString("label") })
        // Values keep their JSON types: age as the number 42, the all-digit postcode still as a
        // string, height as 1.8 and the yes/no answer as a boolean.
        assertEquals(listOf<Any>(42, "12345", 1.8, true, "right"), (0 until 5).map { json.getJSONObject(it).get("user_input") })
        assertTrue((0 until 5).none { json.getJSONObject(it).has("input_error") })
    }

    @Test
    fun parserRefusesEachRuleWithTheBoundOrExampleItCarries() {
        val prompt = TextInputPrompt(1, "INP", 101, "1", """[
            {"type": "int", "min": 18, "max": 99, "example": "42"},
            {"type": "float", "min": 0.5, "max": "2.5"},
            {"type": "string", "regex": "[0-9]{5}", "example": "12345"},
            {"min_length": 2, "max_length": 4}]""", emptyMap(), "/tmp")
        // Returns the exception setUserInput throws, or null when the input is accepted.
        fun refusal(index: Int, input: String) = try {
            prompt.setUserInput(index, input, validate = true)
            null
        } catch (e: Exception) {
            e
        }
        // A blank input is refused as empty before any type check.
        assertTrue(refusal(0, " ") is InputEmptyException)
        assertEquals(18, (refusal(0, "17") as IntLessThanMinException).minVal)
        assertEquals(99, (refusal(0, "100") as IntGreaterThanMaxException).maxVal)
        // Non-numeric text under an int rule gives a format error carrying the rule's example.
        assertEquals("42", (refusal(0, "4x") as InvalidFormatException).sampleFormat)
        assertEquals(0.5f, (refusal(1, "0.4") as FloatLessThanMinException).minVal)
        assertEquals(2.5f, (refusal(1, "2.6") as FloatGreaterThanMaxException).maxVal)
        assertEquals("12345", (refusal(2, "1234a") as InvalidFormatException).sampleFormat)
        assertEquals(2, (refusal(3, "a") as CharLengthLessThanMinException).minLength)
        assertEquals(4, (refusal(3, "abcde") as CharLengthGreaterThanMaxException).maxLength)

        // Once a valid input is stored, an error set earlier is cleared to an empty string, not
        // null, and the stored value is the parsed Int 18 rather than the text.
        prompt.setError(0, "old")
        assertNull(refusal(0, "18"))
        assertEquals(18, prompt.content[0]["user_input"])
        assertEquals("", prompt.getError(0))
    }
}
