/*
 * Checks four small behaviours. The partitioned blocking queue must wake a blocked producer only
 * in the partition that gained room, and its poll must return what peek showed. The registration
 * table must report a registered nickname as in use. UUID normalisation must keep well-formed
 * input unchanged. The queue test parks one producer per partition, using a helper that waits for
 * each thread to reach WAITING, then frees one slot and checks that only the matching producer
 * finishes.
 */
package se.zalvivex.booster.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.impl.RegisteredEndpoint;
import se.zalvivex.booster.impl.RegistrationTable;
import se.zalvivex.booster.types.EndpointAddress;
import se.zalvivex.booster.types.VNodeAddress;

class UtilMendsTest {

    @Test
    void freedSlotWakesTheProducerOfThatPartition() throws Exception {
        // Capacity 1 per partition; the partition is the hundreds digit.
        PartitionedBlockingQueue2<Integer> queue = new PartitionedBlockingQueue2<>(1, e -> e / 100);
        queue.put(100);
        queue.put(200);
        // Poll one and put it back, so the next poll serves the other partition.
        int first = queue.poll();
        queue.put(first);
        // other is the element still queued, which the next poll should serve. For example, first
        // 100 gives other 200.
        int other = first == 100 ? 200 : 100;

        // Both puts block. For example, 101 goes to the full partition of 100 (101 / 100 = 1), and
        // other + 1 goes to the partition still holding other.
        Thread stillFull = blockedPut(queue, first + 1);
        Thread withRoom = blockedPut(queue, other + 1);

        // This poll frees room only in the partition of other, so only withRoom should be woken.
        assertEquals(other, (int) queue.poll());
        withRoom.join(5000);
        boolean done = !withRoom.isAlive();
        // Both threads are interrupted after the check, so neither daemon is left parked in put.
        stillFull.interrupt();
        withRoom.interrupt();
        assertTrue(done, "producer of the partition with room stayed blocked");
        assertTrue(queue.contains(other + 1));
        assertFalse(queue.contains(first + 1));
    }

    private static Thread blockedPut(PartitionedBlockingQueue2<Integer> queue, int e) throws InterruptedException {
        Thread t = new Thread(() -> {
            try {
                // An interrupt from the test ends the blocked put without an error.
                queue.put(e);
            } catch (InterruptedException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        long deadline = System.currentTimeMillis() + 5000;
        // WAITING shows the put has parked on a full partition. After 5 seconds the thread is
        // returned in whatever state it is in.
        while (t.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        return t;
    }

    @Test
    void pollTakesTheElementPeekShowed() {
        PartitionedBlockingQueue2<Integer> queue = new PartitionedBlockingQueue2<>(4, e -> e / 100);
        queue.offer(100);
        queue.offer(200);
        Integer head = queue.peek();
        assertEquals(head, queue.poll());
    }

    @Test
    void nicknameInTheRegionIsInUse() throws Exception {
        RegistrationTable table = new RegistrationTable();
        int id = BoosterConfig.constructId(1, 5);
        table.register(id, new RegisteredEndpoint(1, 1, "alice", "guid-a",
                new EndpointAddress(VNodeAddress.createVNodeAddress("127.0.0.1", 8688), id), "", new byte[4]), false);
        assertTrue(table.isNameInUse("alice", 1));
        assertFalse(table.isNameInUse("bob", 1));
    }

    @Test
    void wellFormedUuidIsKept() {
        String generated = new UuidGenerator().toString();
        // Both a freshly generated UUID and a fixed well-formed one must come back unchanged.
        assertEquals(generated, Uuids.normalize(generated));
        assertEquals("123e4567-e89b-12d3-a456-426614174000", Uuids.normalize("123e4567-e89b-12d3-a456-426614174000"));
    }
}
