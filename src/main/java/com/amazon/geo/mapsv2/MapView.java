/*
 * Android view that hosts a map created by the loaded map engine and shows an error panel until
 * that engine can be loaded. Lifecycle calls made before the engine exists are recorded in
 * lifecycleState and savedInstanceState, and getMapAsync callbacks are queued. Once
 * initializeDelegate succeeds, it adds the engine's view, replays onCreate and onResume as needed
 * and hands over the queued callbacks. After that, lifecycle calls go straight to the delegate.
 * onCreate and onResume retry the engine load on each call; the other lifecycle methods do nothing
 * or only update the recorded state.
 */
package com.amazon.geo.mapsv2;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.geo.mapsv2.internal.IMapDelegate;
import com.amazon.geo.mapsv2.internal.IMapEngineDelegate;
import com.amazon.geo.mapsv2.internal.IMapOptionsPrimitive;
import com.amazon.geo.mapsv2.internal.IMapViewDelegate;
import com.amazon.geo.mapsv2.internal.IOnMapReadyCallbackPrimitive;
import com.amazon.geo.mapsv2.pvt.DelegateWrapper;
import com.amazon.geo.mapsv2.pvt.EngineLoader;
import com.amazon.geo.mapsv2.pvt.MapInitializer;
import com.amazon.geo.mapsv2.resources.MapsResourceIds.ServiceStrings;
import com.amazon.geo.mapsv2.dialog.MapServices;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout
{
    // ===========================================================
    // Fields
    // ===========================================================
    private AmazonMap mapWrapper;

    /**
     * Callbacks requested before the engine loaded. initializeDelegate delivers them in
     * registration order and then clears the list.
     */
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();

    /**
     * Bundle from an onCreate that arrived before the engine loaded, kept until it can be
     * replayed.
     */
    private Bundle savedInstanceState;

    private IMapViewDelegate delegate;

    /**
     * Last lifecycle stage reached while no delegate existed; initializeDelegate uses it to decide
     * which calls to replay.
     */
    private IMapViewDelegate.LifecycleState lifecycleState = IMapViewDelegate.LifecycleState.UNINITIALIZED;

    /**
     * Options for creating the engine view. They are set to null once the view is created, because
     * creation then never repeats.
     */
    private IMapOptionsPrimitive options;

    private View errorView;

    // ===========================================================
    // Constructors
    // ===========================================================
    public MapView(final Context context)
    {
        this(context, (AmazonMapOptions)null);
    }

    public MapView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MapView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        this(context, AmazonMapOptions.createFromAttributes(context, attrs), attrs, defStyle);
    }

    public MapView(final Context context, final AmazonMapOptions options)
    {
        this(context, options, null, 0);
    }

    private MapView(final Context context, final AmazonMapOptions options, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        // Options are converted to the engine's primitive form now; with null options the engine
        // receives null.
        if (options != null)
        {
            this.options = options.toPrimitive();
        }
    }

    // ===========================================================
    // Private Methods
    // ===========================================================
    private int getErrorMessage(final int error, final PendingIntent errorResolutionIntent)
    {
        // 1: services missing, 2: services need an update
        switch (error)
        {
        // Example: error 2 with no resolution intent returns
        // amazon_maps_service_update_manual_message, and any code other than 1 or 2 gets the
        // unhandled title.
        case 1:
            return errorResolutionIntent != null ? ServiceStrings.amazon_maps_service_missing_message
                    : ServiceStrings.amazon_maps_service_missing_manual_message;
        case 2:
            return errorResolutionIntent != null ? ServiceStrings.amazon_maps_service_update_message
                    : ServiceStrings.amazon_maps_service_update_manual_message;
        default:
            return ServiceStrings.amazon_maps_unhandled_title;
        }
    }

    private boolean initializeDelegate()
    {
        // Returns true at once when the engine view already exists. This is what lets the replayed
        // onCreate and onResume below reach the delegate instead of looping back here.
        if (delegate != null)
        {
            return true;
        }

        final Context servicesContext = MapServices.getServicesContext(getContext());

        final IMapEngineDelegate mapEngine = servicesContext == null ? null : EngineLoader.loadEngine(servicesContext);
        if (mapEngine != null)
        {
            delegate = mapEngine.createMapControlView(getContext(), options);
            delegate.setWrapper(this);
            options = null;

            // A failed earlier attempt may have left the error panel in place, so it is removed
            // before the map view is added.
            if (errorView != null)
            {
                removeView(errorView);
                errorView = null;
            }

            addView(delegate.getView());

            // Any state other than UNINITIALIZED means onCreate was called earlier without a
            // delegate. Example: onCreate fails, so the state becomes CREATED and the bundle is
            // stored. A later onResume loads the engine, this block replays onCreate with that
            // bundle, the RESUMED check below is false, and onResume then calls delegate.onResume
            // itself.
            if (lifecycleState != IMapViewDelegate.LifecycleState.UNINITIALIZED)
            {
                onCreate(savedInstanceState);
                savedInstanceState = null;
            }
            // Only a recorded RESUMED state replays onResume; onPause without a delegate lowers it
            // to CREATED.
            if (lifecycleState == IMapViewDelegate.LifecycleState.RESUMED)
            {
                onResume();
            }

            // Each queued callback is wrapped and passed to the delegate; a null callback wraps to
            // null.
            for (final OnMapReadyCallback callback : pendingCallbacks)
            {
                delegate.getMapAsync(MapReadyWrapper.wrap(callback));
            }
            pendingCallbacks.clear();

            return true;
        }
        else
        {
            // No engine: the error panel is shown and false is returned, so callers record the
            // lifecycle step instead.
            showErrorView();

            return false;
        }
    }

    private void showErrorView()
    {
        if (errorView != null)
        {
            return;
        }

        final int error = MapServices.getServicesErrorCode(getContext());
        final PendingIntent errorResolutionIntent = MapServices.getErrorIntent(error, getContext(), 0);

        final LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        final TextView textView = new TextView(getContext());
        textView.setText(getErrorMessage(error, errorResolutionIntent));
        container.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (errorResolutionIntent != null)
        {
            final Button button = new Button(getContext());
            button.setText(ServiceStrings.amazon_maps_update);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    try
                    {
                        errorResolutionIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        // the intent is no longer valid; nothing to do
                    }
                }
            });
            container.addView(button, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        addView(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        errorView = container;
    }

    // ===========================================================
    // Public Methods
    // ===========================================================
    public final void onDestroy()
    {
        // Without a delegate, destroying resets the recorded state and bundle, so nothing is
        // replayed if the engine loads later.
        if (delegate != null)
        {
            delegate.onDestroy();
        }
        else
        {
            lifecycleState = IMapViewDelegate.LifecycleState.UNINITIALIZED;
            savedInstanceState = null;
        }
    }

    public final void onCreate(final Bundle savedInstanceState)
    {
        if (initializeDelegate())
        {
            delegate.onCreate(savedInstanceState);
        }
        else
        {
            lifecycleState = IMapViewDelegate.LifecycleState.CREATED;
            this.savedInstanceState = savedInstanceState;
        }
    }

    public final void getMapAsync(final OnMapReadyCallback callback)
    {
        // MapInitializer.initialize runs before either path, whether or not the engine has loaded.
        MapInitializer.initialize();

        if (delegate != null)
        {
            delegate.getMapAsync(MapReadyWrapper.wrap(callback));
        }
        else
        {
            pendingCallbacks.add(callback);
        }
    }

    public final void onLowMemory()
    {
        if (delegate != null)
        {
            delegate.onLowMemory();
        }
    }

    public final void saveState(final Bundle outState)
    {
        if (delegate != null)
        {
            delegate.onSaveInstanceState(outState);
        }
    }

    public final void onPause()
    {
        if (delegate != null)
        {
            delegate.onPause();
        }
        else
        {
            lifecycleState = IMapViewDelegate.LifecycleState.CREATED;
        }
    }

    public final void onResume()
    {
        if (initializeDelegate())
        {
            delegate.onResume();
        }
        else
        {
            lifecycleState = IMapViewDelegate.LifecycleState.RESUMED;
        }
    }

    IMapViewDelegate getDelegate()
    {
        return delegate;
    }

    @Deprecated
    public final AmazonMap getMap()
    {
        // Returns null until the engine view exists. After that, the first AmazonMap built is
        // cached and returned on later calls.
        if (delegate == null)
        {
            return null;
        }

        final IMapDelegate map = delegate.getMap();
        if (mapWrapper == null)
        {
            // The AmazonMap constructor registers itself on the map delegate, which is how
            // MapReadyWrapper finds this same instance.
            mapWrapper = new AmazonMap(map);
        }
        return mapWrapper;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    private static class MapReadyWrapper extends DelegateWrapper<OnMapReadyCallback> implements IOnMapReadyCallbackPrimitive
    {
        private MapReadyWrapper(final OnMapReadyCallback callback)
        {
            super(callback);
        }

        private static MapReadyWrapper wrap(final OnMapReadyCallback callback)
        {
            return callback == null ? null : new MapReadyWrapper(callback);
        }

        @Override
        public void onMapReady(final IMapDelegate map)
        {
            // Reuses the wrapper already attached to the delegate map, so callers get the same
            // AmazonMap instance that getMap may return.
            final AmazonMap mapWrapper = (AmazonMap)map.getWrapper();
            if (mapWrapper != null)
                get().onMapReady(mapWrapper);
            else
                get().onMapReady(new AmazonMap(map));
        }
    }

}
