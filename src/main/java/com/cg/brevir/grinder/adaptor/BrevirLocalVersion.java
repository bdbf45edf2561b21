/*
 * Holds a local version string paired with an integer epoch, serialized by toString as
 * "version|epoch" and read back by parse. Instances built with the public constructor get epoch 1,
 * and parsed ones take the stored epoch or 0. compareTo orders by epoch first and then by the
 * string.
 */
package com.cg.brevir.grinder.adaptor;

public class BrevirLocalVersion
{
    /**
     * Epoch given to every instance made with the public constructor, so fresh versions order
     * after parsed ones that carried no epoch.
     */
    public final static int LOCAL_VERSION_EPOCH = 1;
    private final String localVersion;
    private final int epoch;

    public String getLocalVersion()
    {
        return localVersion;
    }

    public BrevirLocalVersion(String localVersion)
    {
        this.localVersion = localVersion != null ? localVersion : "";
        this.epoch = LOCAL_VERSION_EPOCH;
    }

    private BrevirLocalVersion(String localVersion, Integer epoch)
    {
        this.localVersion = localVersion != null ? localVersion : "";
        this.epoch = epoch != null ? epoch : 0;
    }

    /**
     * Splits at the first '|'. For example, "abc|2" gives "abc" with epoch 2, and "abc|" gives
     * epoch 0. Null, or text without '|', gives an empty string with epoch 0. A non-numeric epoch
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static BrevirLocalVersion parse(String serializedString)
    {
        String localVersion = null;
        Integer epoch = null;
        if(serializedString != null)
        {
            int delimiterPos = serializedString.indexOf('|');
            if(delimiterPos != -1)
            {
                localVersion = serializedString.substring(0, delimiterPos);
                if(serializedString.length() - delimiterPos >= 2)
                {
                    String epochString = serializedString.substring(delimiterPos + 1);
                    epoch = Integer.parseInt(epochString);
                }
            }
        }
        BrevirLocalVersion result = new BrevirLocalVersion(localVersion, epoch);
        return result;
    }

    /**
     * A null argument sorts below this instance. Strings are compared lexicographically, so "10"
     * orders before "9".
     */
    public int compareTo(BrevirLocalVersion o)
    {
        int result;
        if(this == o)
        {
            result = 0;
        }
        else if(o == null)
        {
            result = 1;
        }
        else
        {
            result = Integer.compare(epoch, o.epoch);
            if(result == 0)
            {
                result = localVersion.compareTo(o.localVersion);
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        int result = localVersion.hashCode();
        result = 31*result + epoch;
        return result;
    }

    @Override
    public String toString()
    {
        String result = String.format("%s|%d", localVersion, epoch);
        return result;
    }
}
