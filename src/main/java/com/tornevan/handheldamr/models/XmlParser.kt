/*
 * Turns an XML script file into a list of audio prompts, one per scriptitem element in document
 * order. parse builds a DOM with external entities turned off where the parser allows it. For each
 * scriptitem, it serializes the child nodes back to markup through nodeToString and joins them as
 * the prompt text. The item's number, corpuscode and skippable attributes fill the rest of each
 * AudioPrompt, and pin, projectId and outLoc are passed unchanged into every prompt.
 */
package com.tornevan.handheldamr.models

import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.models.prompts.Prompt

import java.io.FileInputStream
import java.io.StringWriter

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads an xml file in DOM parser mode to obtain record prompts.
 */
internal class XmlParser {
    companion object {
        const val TAG_SCRIPT_ITEM = "scriptitem"
        const val ATTR_PROMPT_NUMBER = "number"
        const val ATTR_CORPUS_CODE = "corpuscode"
        const val ATTR_SKIPPABLE = "skippable"

        /**
         * Parses XML file [xmlFile] for prompts including project [projectId]
         * and env id [pin].
         */
        fun parse(
                xmlFile: String,
                pin: String,
                projectId: Int,
                outLoc: String
        ): List<Prompt> {
            val prompts = mutableListOf<Prompt>()

            val factory = DocumentBuilderFactory.newInstance()
            // External general and parameter entities are switched off so the parser does not pull
            // outside content into the script while reading it.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: ParserConfigurationException) {
                // Not every parser supports these features; keep its defaults
            }
            val builder = factory.newDocumentBuilder()
            // use closes the stream even when parse throws on malformed XML.
            val doc = FileInputStream(xmlFile).use { builder.parse(it) }

            val items = doc.getElementsByTagName(TAG_SCRIPT_ITEM)

            for (i in 0 until items.length) {
                val item = items.item(i)
                if (item.nodeType == Node.ELEMENT_NODE) {
                    // Each child is serialized and appended, whether it is text or nested markup,
                    // so inline tags inside an item stay in promptText.
                    val promptBuilder = StringBuilder()
                    with (item.childNodes) {
                        for (j in 0 until length) {
                            promptBuilder.append(nodeToString(this.item(j)))
                        }
                    }
                    item as Element
                    val promptNumStr = item.getAttribute(ATTR_PROMPT_NUMBER)
                    val corpusCode = item.getAttribute(ATTR_CORPUS_CODE)
                    val skippableValues = listOf("true", "1", "yes")
                    // A missing attribute gives an empty string, which is not in the list, so that
                    // item is not skippable; "YES" lowercases to "yes" and is skippable.
                    val skippable = item.getAttribute(ATTR_SKIPPABLE).lowercase()
                    val metadata: HashMap<String, Boolean> = hashMapOf(
                            "skippable" to skippableValues.contains(skippable)
                    )

                    // parseInt throws NumberFormatException when the number attribute is missing
                    // or not an integer, and that ends the whole parse.
                    prompts.add(
                            AudioPrompt(
                                    promptNum = Integer.parseInt(promptNumStr),
                                    corpusCode = corpusCode,
                                    projectId = projectId,
                                    pin = pin,
                                    promptText = promptBuilder.toString(),
                                    attr = metadata,
                                    destination = outLoc
                            )
                    )
                }
            }
            return prompts
        }

        private fun nodeToString(node: Node): String {
            val sw = StringWriter()
            // A new Transformer is made for each node. The XML declaration is dropped so that only
            // the node's own markup is returned, and indenting may add whitespace to the text.
            val t = TransformerFactory.newInstance().newTransformer()
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
            t.setOutputProperty(OutputKeys.INDENT, "yes")
            t.transform(DOMSource(node), StreamResult(sw))
            return sw.toString()
        }
    }
}
