/*
 * Wraps W3C DOM tasks: parsing a stream into a Document, reading attributes, finding a node by its
 * id attribute, walking a tree depth-first, and writing a tree back out as text. nextNode is the
 * shared traversal step, and getElementById uses it to scan the whole document when the DOM's own
 * lookup fails. toXml serialises through a JAXP Transformer, while format builds its own indented
 * markup by recursion. The object holds no state.
 */
package com.draletro.einstein.text

import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Attr
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.xml.sax.SAXException

object XmlHelper {
    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    fun open(xmlFile: InputStream): Document {
        val dbf = DocumentBuilderFactory.newInstance()
        // Refuse external entities where the parser supports it
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (e: ParserConfigurationException) {
        }
        val db = dbf.newDocumentBuilder()
        return db.parse(xmlFile)
    }

    /**
     * Returns an empty string both when the attribute is absent and when it is present but empty,
     * so callers cannot tell these apart.
     */
    fun getAttribute(node: Node, name: String): String {
        if (node.hasAttributes()) {
            var attr = node.attributes.getNamedItem(name)
            if (attr != null)
                return attr.nodeValue
        }
        return ""
    }

    fun getElementById(doc: Document, id: String): Node? {
        // The DOM lookup only finds attributes declared as ID type (by DTD, schema or
        // setIdAttribute), so a plain id attribute usually needs the scan below.
        var n = doc.getElementById(id)
        if (n == null) {
            println("doc.getElementById failed.  Trying node search.")
            var n2: Node? = doc.firstChild
            while (n2 != null) {
                if (n2.attributes != null) {
                    var attr: Attr? = (n2.attributes.getNamedItem("id")) as Attr?
                    if (attr?.value == id) {
                        return n2
                    }
                }
                // A null root lets the walk cover the whole document; the first node in document
                // order whose id matches is returned, and null if none does.
                n2 = nextNode(n2, null)
            }
        }
        return n
    }

    // Depth-first walk of the tree, not leaving the subtree under root
    @JvmStatic
    fun nextNode(node: Node?, root: Node?): Node? {
        // Pre-order: go to the first child, else the next sibling, else climb to the nearest
        // ancestor that has a next sibling. For a holding b (which holds c) and then d, with a as
        // root the steps are a -> b -> c -> d -> null.
        if (node?.firstChild != null)
            return node.firstChild
        // The root's own siblings lie outside its subtree.
        if (node !== root && node?.nextSibling != null)
            return node.nextSibling

        var n = node
        // Climbing stops at root, so from the subtree's last node the walk ends instead of running
        // on into the root's following siblings.
        while ((n != null) && (n !== root) && (n.nextSibling == null)) {
            n = n.parentNode
        }

        if ( (n == null) || (n === root) ) {
            return null
        }
        return n.nextSibling
    }

    @JvmStatic
    fun toXml(doc: Document, format: Boolean): String {
        try {
            // Only documentElement is serialised, so nodes outside the root element are left out.
            // Indentation is requested only when format is true, and any TransformerException is
            // printed to stderr and turned into an empty string.
            val transformer: Transformer = TransformerFactory.newInstance().newTransformer()
            transformer.setOutputProperty(OutputKeys.METHOD, "xml")
            if (format) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes")
                // This output key sets the indent width to two spaces in Apache-derived
                // transformers such as the JDK's built-in one.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
            }
            val writer = StringWriter()
            val result = StreamResult(writer)
            transformer.transform(DOMSource(doc.documentElement), result)
            return writer.toString()
        } catch (se: TransformerException) {
            System.err.println(se.message)
            return ""
        }
    }

    /**
     * Writes source and each of its following siblings at two spaces per depth level, recursing
     * into children at depth + 1. Text is trimmed of whitespace and control characters and skipped
     * if nothing is left. Comments are trimmed, and CDATA is written as is. Any other node type is
     * written as an element, and one with no children gets a self-closing tag: <a><b/></a> at
     * depth 0 gives "<a>", "  <b />" and "</a>" on three lines.
     */
    fun format(source: Node?, depth: Int): String {
        val builder = StringBuilder()
        var node = source
        while (node != null) {
            when {
                (node.nodeName == "#text") -> {
                    val s = node.textContent.trim { it <= ' ' }
                    if (s != "") {
                        for (i in 0..depth - 1)
                            builder.append("  ")
                        builder.append(s)
                        builder.append("\n")
                    }
                }
                (node.nodeName == "#cdata-section") -> {
                    for (i in 0..depth - 1)
                        builder.append("  ")
                    builder.append("<![CDATA[")
                    builder.append(node.textContent)
                    builder.append("]]>\n")
                }
                (node.nodeName == "#comment") -> {
                    for (i in 0..depth - 1)
                        builder.append("  ")
                    builder.append("<!-- ")
                    builder.append(node.textContent.trim { it <= ' ' })
                    builder.append(" -->\n")
                }
                else -> { // Element
                    for (i in 0..depth - 1)
                        builder.append("  ")
                    builder.append("<")
                    builder.append(node.nodeName)
                    if (node.attributes != null) {
                        for (i in 0..node.attributes.length - 1) {
                            val attr = node.attributes.item(i) as Attr
                            builder.append(" ")
                            builder.append(attr.name)
                            builder.append("=\"")
                            builder.append(attr.value)
                            builder.append("\"")
                        }
                    }
                    if (node.firstChild == null) {
                        builder.append(" />\n")
                    } else {
                        builder.append(">\n")
                        builder.append(format(node.firstChild, depth + 1))
                        for (i in 0..depth - 1)
                            builder.append("  ")
                        builder.append("</")
                        builder.append(node.nodeName)
                        builder.append(">\n")
                    }
                }
            }
            node = node.nextSibling
        }
        return builder.toString()
    }
}
