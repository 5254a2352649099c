/*
 * Runs Robolectric tests with a class-loader configuration copied from the default one. The only
 * change is that the sandbox also acquires javax.microedition classes; every test class here that
 * touches those MIDP classes runs with it.
 */
package app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads javax.* classes into its sandbox, so the MIDP stand-ins in stubs/ would
 * link against the raw Android jar rather than the sandbox's. This runner lets the sandbox load
 * javax.microedition too, as an Android device loads it from the APK.
 */
public class MidpTestRunner extends RobolectricTestRunner
{
    public MidpTestRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        // The Builder copies each field of the default configuration, so the anonymous subclass
        // below can pass all of them on unchanged.
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
                b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex)
        {
            @Override
            public boolean shouldAcquire(String name)
            {
                // This prefix is checked first, so these names are acquired even where the default
                // rules leave javax out.
                return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
            }
        };
    }
}
