/*
 * Checks how ComponentGraph wires Firebase Component definitions. A component declaring a required
 * dependency gets the very instance registered for that interface, and two components that require
 * each other make the graph's constructor throw DependencyCycleException. Both tests pass an
 * executor that runs each task at once on the calling thread and an empty list as the second
 * argument.
 */
package unnamed

import com.google.firebase.components.Component
import com.google.firebase.components.Dependency
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class ComponentGraphTest {
    interface Engine
    interface Wheel
    class Car(val engine: Engine)

    /**
     * Runs each task immediately on the caller's thread, so nothing runs later on another thread.
     */
    private val direct = Executor { it.run() }

    @Test
    fun componentGetsItsDependencyFromTheGraph() {
        val engine = object : Engine {}
        val car = Component.builder(Car::class.java)
            .add(Dependency.required(Engine::class.java))
            .factory { Car(it.get(Engine::class.java)) }
            .build()

        val graph = ComponentGraph(direct, emptyList(), car, Component.of(engine, Engine::class.java))

        // assertSame checks identity: Car's factory must get the registered engine object, not a
        // copy or a new one.
        assertSame(engine, graph.getProvider(Car::class.java).get().engine)
    }

    @Test(expected = DependencyCycleException::class)
    fun dependencyCycleIsRejected() {
        val engine = Component.builder(Engine::class.java)
            .add(Dependency.required(Wheel::class.java))
            .factory { object : Engine {} }
            .build()
        val wheel = Component.builder(Wheel::class.java)
            .add(Dependency.required(Engine::class.java))
            .factory { object : Wheel {} }
            .build()

        // Construction alone must throw; nothing is requested from the graph.
        ComponentGraph(direct, emptyList(), engine, wheel)
    }
}
