package app.explore

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTree
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterTypescript

/** A parsed source file: [TreeParser.Tree]. */
typealias SourceFile = TreeParser.Tree

/** One node of a parsed source file: [TreeParser.Node]. */
typealias SyntaxNode = TreeParser.Node

/**
 * Parses source text into syntax trees with the tree-sitter grammars. The keys "tsx",
 * "typescript" and "javascript" all take the TSX grammar; "kotlin" and "java" take their own.
 */
object TreeParser {

    private val tsx = lazy<TSLanguage> { TreeSitterTypescript() }

    private val grammars: Map<String, Lazy<TSLanguage>> = mapOf(
        "tsx" to tsx,
        "typescript" to tsx,
        "javascript" to tsx,
        "kotlin" to lazy { TreeSitterKotlin() },
        "java" to lazy { TreeSitterJava() },
    )

    /** A tree-sitter parser must not be shared between threads: each thread keeps its own. */
    private val parsers = ThreadLocal.withInitial { HashMap<TSLanguage, TSParser>() }

    /** Parses [source] with the grammar keyed [grammar]. An unknown key throws. */
    fun parse(grammar: String, source: String): Tree {
        val language = grammars[grammar]?.value ?: throw IllegalArgumentException("no grammar for \"$grammar\"")
        val parser = parsers.get().getOrPut(language) { TSParser().apply { setLanguage(language) } }
        val bytes = source.toByteArray(Charsets.UTF_8)
        // Fed as UTF-8 bytes, so that node offsets index [Tree.source].
        val tree = parser.parse(ByteArray(64 * 1024), null, { buffer, offset, _ ->
            val count = (bytes.size - offset).coerceIn(0, buffer.size)
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }, TSInputEncoding.TSInputEncodingUTF8) ?: throw IllegalStateException("$grammar parser gave no tree")
        return Tree(tree, bytes)
    }

    /** A parsed file: its [root] node and its [source] as UTF-8 bytes, which node offsets index. */
    class Tree internal constructor(private val tree: TSTree, val source: ByteArray) {
        val root: Node = Node(this, tree.rootNode)

        /** Whether the parser met a syntax error or a missing token anywhere in the file. */
        val hasError: Boolean get() = tree.rootNode.hasError()

        /** The source text of [node]. */
        fun text(node: Node): String =
            String(source, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

        // The names the fact readers call these by.
        val rootNode: Node get() = root
        fun rootNode(): Node = root
        fun root(): Node = root
        fun nodeText(node: Node): String = text(node)
    }

    /**
     * A node of a [Tree]. Nodes are equal when they are the same node of the same tree. Lines are
     * 1-based; byte offsets index [Tree.source]. A node holds its tree, which keeps the native tree alive.
     */
    class Node internal constructor(private val tree: Tree, private val ts: TSNode) {
        /** The grammar's name for the node: "call_expression", "ERROR", … */
        @get:JvmName("nodeType")
        val type: String get() = ts.type
        val startLine: Int get() = ts.startPoint.row + 1
        val endLine: Int get() = ts.endPoint.row + 1
        val startByte: Int get() = ts.startByte
        val endByte: Int get() = ts.endByte

        /** A node the grammar allows anywhere, such as a comment. */
        val isExtra: Boolean get() = ts.isExtra
        val isComment: Boolean get() = type.endsWith("comment")
        val parent: Node? get() = wrap(ts.parent)

        /** The field of its parent that this node fills ("name", "body", …), or null. */
        val fieldName: String?
            get() {
                val parent = ts.parent.takeUnless { it.isNull } ?: return null
                val index = (0 until parent.childCount).firstOrNull { TSNode.eq(parent.getChild(it), ts) } ?: return null
                return parent.getFieldNameForChild(index)
            }

        /** The named children, comments among them; keywords and punctuation are left out. */
        fun children(): List<Node> = (0 until ts.namedChildCount).map { Node(tree, ts.getNamedChild(it)) }

        /** The first named child, or null. */
        fun firstChild(): Node? = if (ts.namedChildCount == 0) null else Node(tree, ts.getNamedChild(0))

        fun childByFieldName(name: String): Node? = wrap(ts.getChildByFieldName(name))

        /**
         * This node first, then every node below it in pre-order, unnamed tokens and missing
         * (zero-width) tokens too.
         */
        fun descendants(): Sequence<Node> = sequence {
            yield(this@Node)
            val stack = ArrayDeque<TSNode>()
            var next: TSNode? = ts
            while (next != null) {
                for (index in next.childCount - 1 downTo 0) stack.addLast(next.getChild(index))
                next = stack.removeLastOrNull()?.also { yield(Node(tree, it)) }
            }
        }

        /** The parent, its parent, and so on up to the root. */
        fun ancestors(): Sequence<Node> = generateSequence(parent) { it.parent }

        // The names the fact readers and the spec linter call these by.
        val entry: String get() = type
        val kind: String get() = type
        fun type(): String = type
        fun getType(): String = type
        val startRow: Int get() = startLine
        val endRow: Int get() = endLine
        fun startLine(): Int = startLine
        fun line(): Int = startLine
        fun field(name: String): Node? = childByFieldName(name)
        fun childByField(name: String): Node? = childByFieldName(name)
        val children: List<Node> get() = children()
        val namedChildren: List<Node> get() = children()
        val descendants: Sequence<Node> get() = descendants()

        override fun equals(other: Any?): Boolean = other is Node && TSNode.eq(ts, other.ts)

        override fun hashCode(): Int = (ts.startByte * 31 + ts.endByte) * 31 + ts.symbol

        override fun toString(): String = "$type@$startLine"

        private fun wrap(node: TSNode): Node? = if (node.isNull) null else Node(tree, node)
    }
}
