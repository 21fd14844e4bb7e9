/*
 * Stacks Swing components in a JFrame's content pane using one shared SpringLayout. Each put
 * method pins a component to the whole pane, or to a left or right part split 400 pixels from the
 * west edge. It then adds the component at the given child index, revalidates the pane and pushes
 * the component onto a stack. pop removes the most recently put component and repaints.
 */
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SpringLayout

class SwingContainer(private val root: JFrame) {

    private val swingSpringLayout = SpringLayout()

    // Keep a stack of components, primarily so we can sensibly handle going back down the stack if we pop()
    private val stack = mutableListOf<JComponent>()

    init {
        // The put methods set constraints on this same SpringLayout instance, and those
        // constraints only apply because the pane uses it.
        root.contentPane.layout = swingSpringLayout
    }

    fun putFull(jPanel: JComponent, index: Int = 0) {
        swingSpringLayout.putConstraint(SpringLayout.NORTH, jPanel, 0, SpringLayout.NORTH, root.contentPane)
        swingSpringLayout.putConstraint(SpringLayout.SOUTH, jPanel, 0, SpringLayout.SOUTH, root.contentPane)
        swingSpringLayout.putConstraint(SpringLayout.EAST, jPanel, 0, SpringLayout.EAST, root.contentPane)
        swingSpringLayout.putConstraint(SpringLayout.WEST, jPanel, 0, SpringLayout.WEST, root.contentPane)
        // With the default index 0 the component goes first in the child order, which Swing paints
        // on top of the components already there.
        root.contentPane.add(jPanel, index)
        root.contentPane.validate()
        stack.add(jPanel)
    }

    fun putLeft(jPanel: JComponent, index: Int = 0) {
        swingSpringLayout.putConstraint(SpringLayout.NORTH, jPanel, 0, SpringLayout.NORTH, root.contentPane)
        swingSpringLayout.putConstraint(SpringLayout.SOUTH, jPanel, 0, SpringLayout.SOUTH, root.contentPane)
        swingSpringLayout.putConstraint(SpringLayout.WEST, jPanel, 0, SpringLayout.WEST, root.contentPane)
        // The east edge sits 400 pixels right of the pane's west edge, so in a 1000-wide pane the
        // panel spans x 0 to 400.
        swingSpringLayout.putConstraint(SpringLayout.EAST, jPanel, 400, SpringLayout.WEST, root.contentPane)

        root.contentPane.add(jPanel, index)
        root.contentPane.validate()
        stack.add(jPanel)
    }

    fun putRight(jPanel: JComponent, index: Int = 0) {
        swingSpringLayout.putConstraint(SpringLayout.NORTH, jPanel, 0, SpringLayout.NORTH, root.contentPane)
        swingSpringLayout.putConstraint(SpringLayout.SOUTH, jPanel, 0, SpringLayout.SOUTH, root.contentPane)
        swingSpringLayout.putConstraint(SpringLayout.EAST, jPanel, 0, SpringLayout.EAST, root.contentPane)
        // The west edge is 400 pixels in, so in a 1000-wide pane this panel spans x 400 to 1000,
        // beside a putLeft panel.
        swingSpringLayout.putConstraint(SpringLayout.WEST, jPanel, 400, SpringLayout.WEST, root.contentPane)

        root.contentPane.add(jPanel, index)
        root.contentPane.validate()
        stack.add(jPanel)
    }

    fun pop() {
        // On an empty stack nothing is removed and only a message is printed.
        val jComponent = stack.removeLastOrNull()
        if (jComponent != null) {
            root.contentPane.remove(jComponent)
            root.contentPane.repaint()
        } else {
            println("No components to remove")
        }
    }

}
