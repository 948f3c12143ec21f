/*
 * A Function1 whose behaviour is chosen by kind at construction, with first and second holding
 * that branch's state. Kind 0 hands a Result's value to a waiting thread through an
 * AtomicReference and a CountDownLatch. Kind 1 parses one interface statistics line and adds its
 * receive and transmit counters to two TrafficCounters. Kind 2 passes a chosen outbound to a
 * CommandClient. Any other kind posts a ProcessTask carrying the Throwable and an ErrorReporter
 * onto the MainActivity UI thread. Every branch returns Unit.INSTANCE.
 */
package app.bridge;

import app.net.ProcessTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import lang.TrafficCounter;
import text.StringUtils;
import util.IoUtils;
import vpn.status.ErrorReporter;

import com.peltezo.android.MainActivity;

import io.nekohasekai.libbox.CommandClient;

import lang.Result;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CallbackTask implements Function1 {
    /**
     * Selects the branch in invoke: 0, 1 or 2, and any other value takes the default branch.
     */
    public final int kind;
    /**
     * Its type depends on kind: AtomicReference, TrafficCounter, CommandClient or MainActivity;
     * the cast in invoke fails if it does not match.
     */
    public final Object first;
    public final Object second;

    public CallbackTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override  // Function1
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 0: {
                AtomicReference atomicReference = (AtomicReference) this.first;
                // The value is wrapped in a new holder, so the reference becomes non-null even
                // when the result value itself is null.
                ObjectHolder holder = new ObjectHolder(((Result) object).value);
                // Only the first result is published; later ones are dropped
                while (!atomicReference.compareAndSet(null, holder)) {
                    // If another result already won, return without counting down; the latch is
                    // released at most once by this path.
                    if (atomicReference.get() != null) {
                        return Unit.INSTANCE;
                    }
                }
                ((CountDownLatch) this.second).countDown();
                return Unit.INSTANCE;
            }
            case 1: {
                // Trimming first drops leading spaces, so the interface name becomes token 0;
                // lines without a colon, such as header rows, are ignored.
                String line = StringUtils.trim((String) object).toString();
                if (!StringUtils.containsText(line, ":", false)) {
                    return Unit.INSTANCE;
                }
                // Splits on any run of colons and whitespace; for example "tun0: 100 5 ..." yields
                // "tun0", "100", "5" and so on.
                Pattern pattern = Pattern.compile("[:\\s]+");
                Matcher matcher = pattern.matcher(line);
                Iterable tokens;
                if (!matcher.find()) {
                    // With no separator match, the whole line is the only token, and the 17-token
                    // check below then rejects it.
                    tokens = IoUtils.listOf(line.toString());
                } else {
                    // Collects each piece between matches, then the tail after the last match.
                    ArrayList arrayList = new ArrayList(10);
                    int start = 0;
                    do {
                        arrayList.add(line.subSequence(start, matcher.start()).toString());
                        start = matcher.end();
                    }
                    while (matcher.find());
                    arrayList.add(line.subSequence(start, line.length()).toString());
                    tokens = arrayList;
                }
                ArrayList filtered = new ArrayList();
                for (Object element : tokens) {
                    // Blank pieces are dropped, so the indexes below count only real fields.
                    if (!StringUtils.isBlank((String) element)) {
                        filtered.add(element);
                    }
                }
                // Interface row: name, then receive counter at index 1 and transmit counter at index 9
                if (filtered.size() < 17) {
                    return Unit.INSTANCE;
                }
                String interfaceName = (String) filtered.get(0);
                // Only names starting with tun, vpn or ppp are counted; a row such as "wlan0" is
                // skipped.
                if (!interfaceName.startsWith("tun") && !interfaceName.startsWith("vpn") && !interfaceName.startsWith("ppp")) {
                    return Unit.INSTANCE;
                }
                TrafficCounter received = (TrafficCounter) this.first;
                long receivedBefore = received.value;
                // A field that does not parse as a long adds 0 and does not fail; the counters
                // accumulate over every line passed in.
                Long receivedDelta = StringUtils.toLongOrNull((String) filtered.get(1));
                received.value = receivedBefore + (receivedDelta == null ? 0L : ((long) receivedDelta));
                TrafficCounter sent = (TrafficCounter) this.second;
                long sentBefore = sent.value;
                Long sentDelta = StringUtils.toLongOrNull((String) filtered.get(9));
                sent.value = sentBefore + (sentDelta == null ? 0L : ((long) sentDelta));
                return Unit.INSTANCE;
            }
            case 2: {
                String outbound = (String) object;
                ((CommandClient) this.first).selectOutbound(((String) this.second), outbound);
                return Unit.INSTANCE;
            }
            default: {
                ((MainActivity) this.first).runOnUiThread(new ProcessTask(4, ((Throwable) object), ((ErrorReporter) this.second)));
                return Unit.INSTANCE;
            }
        }
    }
}
