package plugin.barscan1.integrator;

/**
 * What the scanner read: the barcode's text and its format's name, both null when nothing was read.
 */
public final class IntentResult
{
    private final String contents;
    private final String formatName;

    IntentResult(String contents, String formatName)
    {
        this.contents = contents;
        this.formatName = formatName;
    }

    public String getContents()
    {
        return contents;
    }

    public String getFormatName()
    {
        return formatName;
    }
}
