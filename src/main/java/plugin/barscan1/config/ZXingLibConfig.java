package plugin.barscan1.config;

import java.io.Serializable;

/**
 * Scanner settings that IntentIntegrator hands to CaptureActivity as the "zxingLibConfig" extra.
 */
public class ZXingLibConfig implements Serializable
{
    private static final long serialVersionUID = 1L;
}
