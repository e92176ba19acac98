/*
 * Supplies the calling thread's ThreadLocalRandom as the Random source.
 */
package u7;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import q7.m_2;

public final class a_2 extends t7.a_2 {
    @Override
    public Random d() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        m_2.e(current, "current()");
        return current;
    }
}
