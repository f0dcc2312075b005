/*
 * Tests the API's throttle registry and load view. Registration is unique per id, compared by
 * value, and the listed collection cannot be modified and does not change after later
 * unregistering. Overload status is read from whatever snapshot supplier is bound.
 */
package me.bravivia.disconnectum.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;

import me.bravivia.disconnectum.optimization.api.BackgroundWorkThrottle;
import me.bravivia.disconnectum.optimization.api.DisconnectumApi;
import me.bravivia.disconnectum.optimization.api.ServerLoadSnapshot;
import me.bravivia.disconnectum.optimization.throttle.ChunkyThrottle;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class DisconnectumApiTest {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("test", "scan");

    @Test
    void throttlesAreRegisteredOncePerIdAndListedAsACopy() {
        BackgroundWorkThrottle first = new ChunkyThrottle();
        assertTrue(DisconnectumApi.registerThrottle(ID, first));
        // A new ResourceLocation with the same namespace and path is refused, so duplicate ids are
        // detected by equality, not by identity.
        assertFalse(DisconnectumApi.registerThrottle(ResourceLocation.fromNamespaceAndPath("test", "scan"), new ChunkyThrottle()));
        Collection<BackgroundWorkThrottle> listed = DisconnectumApi.getThrottles();
        assertEquals(List.of(first), List.copyOf(listed));
        assertThrows(UnsupportedOperationException.class, () -> listed.add(new ChunkyThrottle()));

        assertTrue(DisconnectumApi.unregisterThrottle(ID));
        assertTrue(DisconnectumApi.getThrottles().isEmpty());
        // The collection listed earlier still holds the throttle after unregistering, so
        // getThrottles hands out a snapshot rather than a live view.
        assertEquals(List.of(first), List.copyOf(listed));
    }

    @Test
    void overloadFollowsTheBoundView() {
        // No host is started in this class, so before bindLoadView the server reads as not
        // overloaded.
        assertFalse(DisconnectumApi.isServerOverloaded());
        ServerLoadSnapshot overloaded = new ServerLoadSnapshot(80.0, 30.0, 120.0, true, 2_000L);
        DisconnectumApi.bindLoadView(() -> overloaded);
        assertTrue(DisconnectumApi.isServerOverloaded());
        assertEquals(overloaded, DisconnectumApi.getLoadSnapshot());
    }
}
