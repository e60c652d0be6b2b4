/*
 * Starts the MIDlet from its class name on an empty record store and checks that the game loop
 * runs on the logo screen: GameWorld reaches state 2, its frame counter keeps rising, the phase is
 * 0 and the canvas measures 240 by 320.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startAppRunsTheGameLoopOnTheLogoScreen() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("KoDHX", EmulatorHarness.newRms());
        try {
            // Screen 0's enter phase has run once the phase is 2 and frames keep being counted.
            assertEquals(2, h.await("GameWorld", "state", 2));
            Class<?> gw = h.load("GameWorld");
            int frames = (Integer) EmulatorHarness.field(gw, "frameCounter");
            Thread.sleep(300);
            assertTrue((Integer) EmulatorHarness.field(gw, "frameCounter") > frames);
            assertEquals(0, EmulatorHarness.field(gw, "phase"));
            assertEquals(240, h.canvas().getWidth());
            assertEquals(320, h.canvas().getHeight());
        } finally {
            h.destroy();
        }
    }
}
