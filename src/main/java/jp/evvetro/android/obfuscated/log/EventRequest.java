package jp.evvetro.android.obfuscated.log;

import android.content.Context;
import android.net.Uri;

/**
 * A log whose cp_type and own parameters EventTracker gives: beacon, tag and Wi-Fi visits, the
 * beacon and Wi-Fi service starts and the user info. A parameter whose value is null is left out.
 */
public final class EventRequest extends BaseRequest {

    private final String endpoint;
    private final String[] parameters;

    /**
     * @param parameters names and values in turn
     */
    public EventRequest(final Context context, final String endpoint, final String... parameters) {
        super(context);
        this.endpoint = endpoint;
        this.parameters = parameters;
        // BaseRequest's constructor appended cp_type before endpoint was set, so start again.
        uriBuilder = new Uri.Builder();
        appendCommonParams();
    }

    @Override
    protected final void addParameters() {
        // Stepping by two means a last name without a value is ignored. For example, three strings
        // give one parameter.
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            // Only null values are dropped.
            if (parameters[i + 1] != null) {
                uriBuilder.appendQueryParameter(parameters[i], parameters[i + 1]);
            }
        }
    }

    @Override
    protected final String getEndpoint() {
        return endpoint;
    }
}
