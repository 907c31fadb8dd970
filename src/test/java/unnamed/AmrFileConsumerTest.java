/*
 * Checks AmrFileConsumer, which passes AMR frames to its registered IAudioRecordTask instances
 * and, while running, writes encrypted segments to a temp file. Task is a recording fake that logs
 * lifecycle calls and sums the lengths fed to it. One test runs a start, feed, stop cycle and
 * compares the temp file byte for byte with AppServer.encryptBytes of each segment. The other
 * stops, cancels and removes tasks by id.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.autonavi.business.jni.AppServer;
import com.bailongma.android.record.api.IAudioRecordTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmrFileConsumerTest {

    /**
     * calls keeps start, stop and cancel in call order; fed sums the lengths delivered.
     */
    static class Task implements IAudioRecordTask {
        final long id;
        final List<String> calls = new ArrayList<>();
        int fed;

        Task(long id) {
            this.id = id;
        }

        @Override
        public long getTaskId() {
            return id;
        }

        @Override
        public void start() {
            calls.add("start");
        }

        @Override
        public void onAmrFeed(byte[] data, int length) {
            fed += length;
        }

        @Override
        public void stopTask() {
            calls.add("stop");
        }

        @Override
        public void cancelTask() {
            calls.add("cancel");
        }
    }

    private final AmrFileConsumer consumer = new AmrFileConsumer(
            new RecordContext(RuntimeEnvironment.getApplication()));

    @Test
    public void recordingWritesEachSegmentEncrypted() throws Exception {
        int[] made = {0};
        // Returns "segment-1", "segment-2" and so on, one per call, so the file contents show how
        // many segments were cut and in what order.
        consumer.setSegmentConsumer(() -> ("segment-" + ++made[0]).getBytes());
        Task task = new Task(1);
        // addTask starts the task at once, as the "start" entries in both tests show.
        consumer.addTask(task);
        byte[] frame = new byte[32];
        consumer.onAmrFeed(frame, 32); // before start: ignored

        consumer.start();
        // start creates one temp file whose name ends in _0.temp.
        File[] temps = new File(AmrFileConsumer.getTempDir(consumer.context)).listFiles();
        assertEquals(1, temps.length);
        assertEquals(true, temps[0].getName().endsWith("_0.temp"));
        for (int i = 0; i < 501; i++) { // the 251st and the 501st frame pass 8000 bytes
            consumer.onAmrFeed(frame, 32);
        }
        // Waits up to 5 s for the background writer to put bytes in the file before stopping.
        long deadline = System.currentTimeMillis() + 5000;
        while (temps[0].length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        consumer.stop();
        consumer.onAmrFeed(frame, 32); // after stop: ignored

        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        segments.write(AppServer.encryptBytes("segment-1".getBytes()));
        segments.write(AppServer.encryptBytes("segment-2".getBytes()));
        assertArrayEquals(segments.toByteArray(), Files.readAllBytes(temps[0].toPath()));
        // 501 × 32 = 16032: the frames fed between start and stop reach the task, while the frames
        // before start and after stop do not.
        assertEquals(501 * 32, task.fed);
        assertEquals(List.of("start", "stop"), task.calls);
        // stop clears outputFile and running.
        assertNull(consumer.outputFile);
        assertFalse(consumer.running);
    }

    @Test
    public void tasksAreStoppedCancelledAndRemovedById() {
        Task a = new Task(1);
        Task b = new Task(2);
        Task c = new Task(3);
        consumer.addTask(a);
        consumer.addTask(b);
        consumer.addTask(c);

        // Each call acts only on the task with the matching id. Id 4 matches nothing and is
        // ignored. removeTask drops c without calling it, and after these calls tasks is empty, so
        // stop and cancel also remove their task.
        consumer.stopTask(1);
        consumer.cancelTask(2);
        consumer.removeTask(3);
        consumer.stopTask(4);

        assertEquals(List.of("start", "stop"), a.calls);
        assertEquals(List.of("start", "cancel"), b.calls);
        assertEquals(List.of("start"), c.calls);
        assertEquals(0, consumer.tasks.size());
    }
}
