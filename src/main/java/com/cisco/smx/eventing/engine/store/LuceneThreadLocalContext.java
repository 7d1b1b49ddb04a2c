package com.cisco.smx.eventing.engine.store;

/**
 * This class is a ThreadLocal that holds Lucene artifacts.
 * Use with care.
 */
public class LuceneThreadLocalContext extends ThreadLocal<LuceneContext>
{
    @Override
    protected LuceneContext initialValue()
    {
        // Each thread gets its own LuceneContext on first get(), keeping the reused Document and
        // Fields thread-confined.
        return new LuceneContext();
    }
}
