/*
 * Checks rules the data types keep on their own: pulling JSON out of model text, saying why a web
 * step cannot run, and limiting attachments.
 */
package com.altatix

import com.altatix.ai.ModelJson
import com.altatix.automator.web.WebStep
import com.altatix.client.request.MediaAttachment
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The data types' own rules: the JSON in a model's reply, a web step's problem, attachments' limits. */
class DataRulesTest {
    @Test
    fun `the JSON is read out of a fence, a bare reply, or prose`() {
        assertEquals("""{"a": 1}""", ModelJson.extractJson("Here:\n```json\n{\"a\": 1}\n```\nDone."))
        // A brace inside a string does not close the array, and the trailing text is dropped.
        assertEquals("""[1, {"b": "}"}]""", ModelJson.extractJson("""[1, {"b": "}"}] trailing"""))
        assertEquals("""{"c": [2]}""", ModelJson.extractJson("""I think {"c": [2]} fits."""))
        // An unclosed brace gives null.
        assertNull(ModelJson.extractJson("No JSON { here"))
    }

    @Test
    fun `a web step that cannot run says why`() {
        // An empty fill value still passes; a named role or a test id is enough.
        assertNull(WebStep("fill", role = "textbox", name = "Email", value = "").problem())
        assertNull(WebStep("click", testId = "save").problem())
        assertNotNull(WebStep("click", role = "button").problem())
        assertNotNull(WebStep("select", role = "combobox", name = "Size").problem())
        // An unknown action is named as not a step.
        assertEquals(true, WebStep("hover", role = "button", name = "Save").problem()?.contains("is not a step"))
    }

    @Test
    fun `attachments are refused past their type, data and count`() {
        val png = MediaAttachment("a.png", "image/png", Base64.getEncoder().encodeToString(byteArrayOf(1, 2)))
        assertNull(MediaAttachment.problem(listOf(png)))
        assertNotNull(MediaAttachment.problem(listOf(png.copy(mediaType = "text/plain"))))
        assertNotNull(MediaAttachment.problem(listOf(png.copy(data = "%%%"))))
        // One more than MAX_COUNT is refused.
        assertNotNull(MediaAttachment.problem(List(MediaAttachment.MAX_COUNT + 1) { png }))
    }
}
