/*
 * Bundles many unrelated adapters behind one class: camera image planes and image readers, camera2
 * session helpers, Flutter platform-view and channel handlers, ML Kit component discovery, camera
 * feature-group resolution, localized string lookup and in-app billing calls. Each constructor
 * sets the integer kind and the target delegate for one role. Each method casts target to the one
 * type it needs, so a method only works on an instance whose constructor stored that type.
 * onSuccess, onFailure and toString also branch on kind. Instances nest:
 * resolveFeatureGroupByPriority wraps its resolved feature set in a new kind 0 instance.
 */
package unnamed

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewGroup

import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk

import com.google.mlkit.common.internal.MlKitComponentDiscoveryService

import ir.cafebazaar.flutter_poolakey.PaymentActivity

import java.nio.ByteBuffer
import java.util.Collections
import java.util.Locale
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements every listed interface at once, but each override casts target with as, so calling a
 * method on an instance whose target holds a different type fails with ClassCastException.
 */
class FlutterPlatformBridge : ImagePlane, ConfigBuilder, InstanceProvider, ResultCallback, CompleterResolver,
    ImageReaderSource, ValueFlow {

    /**
     * Role tag fixed at construction; the constructors use it to choose what goes into target, and
     * onSuccess, onFailure and toString read it again later.
     */
    val kind: Int
    /**
     * Delegate for the current role; it stays null for kind 11 and for the channel-registering
     * constructor, so methods that cast it need an instance from a constructor that stored the
     * matching type.
     */
    var target: Any? = null

    constructor(
        kind: Int ,
        target: Any?
    ) {
        // Stores both values as given; resolveFeatureGroupByPriority uses this form with kind 0
        // and a LinkedHashSet, which toString then prints.
        this.kind = kind
        this.target = target
    }

    constructor(
        kind: Int
    ) {
        this.kind = kind
        // Picks the delegate from the kind: 6 gets the TaskHolder that reset completes, 14 and 26
        // look up a camera quirk through a nullable cast so a missing quirk leaves target null, 11
        // stores nothing, and every other kind gets a fresh MutableOptionStore for
        // setCaptureRequestOption.
        when(kind) {
            6 -> this.target = TaskHolder(12)

            14 -> this.target = CameraDeviceQuirks.all.get(ExtraSupportedSurfaceCombinationsQuirk::class.java) as ExtraSupportedSurfaceCombinationsQuirk?
            26 -> this.target = CameraDeviceQuirks.all.get(ExtraCroppingQuirk::class.java) as ExtraCroppingQuirk?
            11 -> {}
            else -> target = MutableOptionStore.create()
        }

    }

    constructor(str: String, callback: ChannelCallback) {
        // Uses kind 9 and keeps the callback itself as target.
        this.kind = 9
        this.target = callback
    }

    constructor(messenger: MessageChannelHost, kind: Int) {
        this.kind = kind
        when (kind) {
            28 -> {
                // For kind 28 the handler answers calls on flutter/scribe, decoded with the JSON
                // call codec; target stays null for this constructor.
                val handler = ChannelCallHandler(2, this)
                ChannelBinding(messenger, "flutter/scribe", JsonCallCodec.instance).setHandler(handler)
            }
            else -> {
                // Every other kind answers flutter/mousecursor with the standard call codec; both
                // handlers receive this instance, so incoming calls can reach its methods.
                val handler = MessageHandlerAdapter(24, this)
                ChannelBinding(messenger, "flutter/mousecursor", StandardCallCodec.instance).setHandler(handler)
            }
        }
    }

    constructor(initialValue: Boolean) {
        this.kind = 2
        // Kind 2 keeps an AtomicBoolean seeded with the given value.
        this.target = AtomicBoolean(initialValue)
    }

    constructor(device: CameraDevice, handler: Handler) {
        this.kind = 5
        // From API 28 the device is wrapped directly after Objects.requireNonNull, which throws
        // NullPointerException for a null device; older levels also wrap the Handler in a
        // CallbackHandler and pass both along.
        if (Build.VERSION.SDK_INT >= 28) {
            this.target = CameraCompatApi28(Objects.requireNonNull(device), null)
        } else {
            this.target = CameraCompatImpl(device, CallbackHandler(handler))
        }
    }

    constructor(owner: ListenerOwner) {
        this.kind = 19
        // Kind 19 starts with an empty copy-on-write list, whose iterators work on a snapshot, so
        // it can be iterated while entries are added or removed.
        this.target = CopyOnWriteArrayList<Any?>()
    }

    constructor(context: Context, options: ContextOptions) {
        this.kind = 8
        // Kind 8 keeps the Context itself; getComponentRegistrars casts target back to Context.
        this.target = context
    }

    constructor(source: SessionConfigSource) {
        this.kind = 13
        // Kind 13 wraps the session config source in a CameraCompatImpl.
        this.target = CameraCompatImpl(source)
    }

    /**
     * The three plane accessors read straight through to an Image.Plane target; rowStride is the
     * bytes between the starts of two rows and pixelStride the bytes between neighbouring pixels
     * in a row.
     */
    override fun getRowStride(): Int {
        return (target as Image.Plane).rowStride
    }

    override fun getPixelStride(): Int {
        return (target as Image.Plane).pixelStride
    }

    override fun getBuffer(): ByteBuffer {
        return (target as Image.Plane).buffer
    }

    override fun acquireLatestImage(): CameraImage? {
        // Both acquire calls pass the backing reader's image through wrapImage, so a null from the
        // reader stays null and a real image comes back with its size and timestamp attached.
        return wrapImage((target as BackingImageReader).acquireLatestImage())
    }

    override fun acquireNextImage(): CameraImage? {
        return wrapImage((target as BackingImageReader).acquireNextImage())
    }

    override fun getImageFormat(): Int {
        return (target as BackingImageReader).getImageFormat()
    }

    override fun getMaxImages(): Int {
        return (target as BackingImageReader).getMaxImages()
    }

    override fun close() {
        (target as BackingImageReader).close()
    }

    override fun clearOnImageAvailableListener() {
        (target as BackingImageReader).clearOnImageAvailableListener()
    }

    override fun setOnImageAvailableListener(listener: ImageAvailableListener?, executor: Executor?) {
        (target as BackingImageReader).setOnImageAvailableListener(ListenerAdapter(this, 4, listener), executor)
    }

    override fun getHeight(): Int {
        return (target as BackingImageReader).getHeight()
    }

    override fun getSurface(): Surface? {
        return (target as BackingImageReader).getSurface()
    }

    override fun getWidth(): Int {
        return (target as BackingImageReader).getWidth()
    }

    override fun get(): Any? {
        // Builds a new TransportContext on every call from the ContextSource value plus fresh
        // wall-clock and monotonic time sources; nothing is cached, so two calls return distinct
        // objects.
        val context = (target as ContextSource).value
        val wallTime = WallTimeSource(14)
        val monotonicTime = MonotonicTimeSource(13)
        return TransportContext(context, wallTime, monotonicTime, 8, false)
    }

    override fun attachCompleter(completer: ResultCompleter): Any? {
        val chain = target as ChainedFuture
        // Checks.checkState receives the condition that no completer is attached yet, with the
        // message that the result can only be set once; the returned string is a label built from
        // the chain's toString.
        Checks.checkState("The result can only set once!", chain.completer == null)
        chain.completer = completer
        return "FutureChain[$chain]"
    }

    override fun getMutableConfig(): MutableOptionStore {
        throw NullPointerException()
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            7 -> {
                val aVoid = result as Void?
            }
            else -> {
                val aVoid = result as Void?
            }
        }
    }

    override fun onFailure(error: Throwable) {
        // Kind 7 handles session opening failures; every other kind reacts to any failure by
        // closing its CloseableHandle target.
        when (kind) {
            // The whole check runs under the controller's lock, so the state cannot change between
            // reading it and calling finishClose; the opener is stopped first in every case.
            7 -> synchronized((target as SessionController).lock) {
                (target as SessionController).sessionOpener.stop()
                val stateOrdinal = (target as SessionController).state.ordinal
                // Only states with ordinal 4, 5 or 6 go on to closing; in any other state the
                // failure is dropped once the opener has stopped.
                if (stateOrdinal != 4 && stateOrdinal != 5 && stateOrdinal != 6) {
                    return
                }

                // A cancellation is neither logged nor closes the session; only other errors reach
                // the warning and finishClose.
                if (error is CancellationException) {
                    return
                }
                CameraLogger.warn(
                    "CaptureSession",
                    "Opening session with fail " + (target as SessionController).state,
                    error
                )
                (target as SessionController).finishClose()
                return
            }
            else -> {
                (target as CloseableHandle).close()
            }
        }
    }

    override suspend fun collect(collector: ValueCollector) {
        val source = target as ValueFlow
        // Suspends until the target flow finishes, sending each value through a
        // ForwardingCollector that wraps the caller's collector.
        source.collect(ForwardingCollector(collector, 1))
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 0 prints its feature set, for example ResolvedFeatureGroup(features=[A, B]);
            // other kinds fall back to the default Any.toString.
            0 -> "ResolvedFeatureGroup(features=" + (target as LinkedHashSet<*>?) + ")"
            else -> super.toString()
        }
    }

    /**
     * Turns a touch payload from Flutter into a MotionEvent and dispatches it to the platform view
     * with the payload's viewId; an unknown id or a handle without a view is logged and the touch
     * is dropped.
     */
    fun sendTouchEvent(touch: TouchPayload) {
        val id: Int = touch.viewId
        val registry = target as PlatformViewsRegistry
        // Density converts the logical sizes and positions in the payload into physical pixels for
        // Android.
        val density = registry.context.resources.displayMetrics.density
        val handle: PlatformViewHandle? = registry.platformViews.get(id)
        if (handle == null) {
            Log.e("PlatformViewsController2", "Sending touch to an unknown view with id: $id")
            return
        }
        val view = handle.view
        if (view == null) {
            Log.e("PlatformViewsController2", "Sending touch to a null view with id: $id")
            return
        }
        val motionEventId = touch.motionEventId
        val pointerCount = touch.pointerCount
        val trackedId = TrackedEventId(motionEventId)
        // A previously tracked event for this motionEventId is taken from the tracker if there is
        // one; when found, it is reused instead of obtaining a new MotionEvent.
        var event: MotionEvent? = registry.eventTracker.take(trackedId)
        // Each pointer entry is a list of nine doubles in a fixed order: orientation, pressure,
        // size, toolMajor, toolMinor, touchMajor, touchMinor, x and y.
        val pointerData = touch.rawPointerCoords as List<*>
        val coordsList = ArrayList<MotionEvent.PointerCoords>()
        for (item in pointerData) {
            val coordsEntry = item as List<*>
            val coords = MotionEvent.PointerCoords()
            coords.orientation = (coordsEntry[0] as Double).toFloat()
            coords.pressure = (coordsEntry[1] as Double).toFloat()
            coords.size = (coordsEntry[2] as Double).toFloat()
            // Only the last six values are scaled; with density 2.0 an x of 150.0 becomes 300.0
            // pixels, while orientation, pressure and size pass through unchanged.
            val scale = density.toDouble()
            coords.toolMajor = ((coordsEntry[3] as Double) * scale).toFloat()
            coords.toolMinor = ((coordsEntry[4] as Double) * scale).toFloat()
            coords.touchMajor = ((coordsEntry[5] as Double) * scale).toFloat()
            coords.touchMinor = ((coordsEntry[6] as Double) * scale).toFloat()
            coords.x = ((coordsEntry[7] as Double) * scale).toFloat()
            coords.y = ((coordsEntry[8] as Double) * scale).toFloat()
            coordsList.add(coords)
        }
        // The array is presized to pointerCount; when the list holds exactly that many entries
        // they fill it, and when it holds more, toArray allocates a larger array instead.
        val pointerCoords = coordsList.toArray(arrayOfNulls<MotionEvent.PointerCoords>(pointerCount))
        if (event != null) {
            // We are reusing the previous event object.
            if (pointerCoords.size >= 1) {
                // Offset the event to make it start at the new X, Y of the pointer.
                event.offsetLocation(pointerCoords[0]!!.x - event.x, pointerCoords[0]!!.y - event.y)
            }
        } else {
            // There is no previous event being dispatched, construct a new object.
            val propertiesData = touch.rawPointerProperties as List<*>
            val propertiesList = ArrayList<MotionEvent.PointerProperties>()
            // Each property entry holds the pointer id, then the tool type, both read as Int.
            for (item in propertiesData) {
                val propertiesEntry = item as List<*>
                val props = MotionEvent.PointerProperties()
                props.id = propertiesEntry[0] as Int
                props.toolType = propertiesEntry[1] as Int
                propertiesList.add(props)
            }
            val properties = propertiesList.toArray(arrayOfNulls<MotionEvent.PointerProperties>(pointerCount))
            // downTime and eventTime are converted to Long for MotionEvent.obtain; all other
            // fields are copied as sent.
            event = MotionEvent.obtain(
                touch.downTime.toLong(),
                touch.eventTime.toLong(),
                touch.action,
                touch.pointerCount,
                properties,
                pointerCoords,
                touch.metaState,
                touch.buttonState,
                touch.xPrecision,
                touch.yPrecision,
                touch.deviceId,
                touch.edgeFlags,
                touch.source,
                touch.flags
            )
        }
        // Either the reused and offset event or the newly obtained one is dispatched to the view.
        view.dispatchTouchEvent(event)
    }

    /**
     * Sets the view's layoutDirection to the raw value sent, with the same logging for an unknown
     * id or a null view as sendTouchEvent.
     */
    fun setViewDirection(id: Int, value: Int) {
        val handle: PlatformViewHandle? = (target as PlatformViewsRegistry).platformViews.get(id)
        if (handle == null) {
            Log.e("PlatformViewsController2", "Setting direction to an unknown view with id: $id")
            return
        }
        val view = handle.view
        if (view == null) {
            Log.e("PlatformViewsController2", "Setting direction to a null view with id: $id")
            return
        }
        view.layoutDirection = value
    }

    /**
     * Removes focus from the view with the given id; an unknown id or a null view is logged and
     * ignored.
     */
    fun clearViewFocus(id: Int) {
        val handle: PlatformViewHandle? = (target as PlatformViewsRegistry).platformViews.get(id)
        if (handle == null) {
            Log.e("PlatformViewsController2", "Clearing focus on an unknown view with id: $id")
            return
        }
        val view = handle.view
        if (view == null) {
            Log.e("PlatformViewsController2", "Clearing focus on a null view with id: $id")
            return
        }
        view.clearFocus()
    }

    fun disposeView(id: Int) {
        val registry = target as PlatformViewsRegistry
        val wrappers = registry.viewWrappers
        // The overlay entry is dropped first, so it is removed even when the id has no platform
        // view and the method returns early.
        registry.overlayViews.remove(id)
        val views = registry.platformViews
        val handle: PlatformViewHandle? = views.get(id)
        if (handle == null) {
            Log.e("PlatformViewsController2", "Disposing unknown platform view with id: $id")
            return
        }
        // The view is taken out of its parent, if it has one, before its map entry is removed and
        // the handle is disposed.
        if (handle.view != null) {
            val view = handle.view
            val parent = view.parent as ViewGroup?
            parent?.removeView(view)
        }
        views.remove(id)
        handle.dispose()
        // A wrapper is optional; when one exists it is emptied, its listeners are cleared, and it
        // is detached from its parent and removed from the map.
        val wrapper = wrappers.get(id)
        if (wrapper != null) {
            wrapper.removeAllViews()
            wrapper.clearListeners()
            val parent = wrapper.parent as ViewGroup?
            parent?.removeView(wrapper)
            wrappers.remove(id)
        }
    }

    /**
     * Reads the meta-data of the ML Kit discovery service and returns one RegistrarEntry tagged 4
     * per registrar class name found; a missing PackageManager, missing service info or
     * NameNotFoundException each give an empty list.
     */
    fun getComponentRegistrars() : ArrayList<RegistrarEntry> {
        val registrars = ArrayList<RegistrarEntry>()
        val context = target as Context
        var bundle: BaseBundle? = null
        try {
            val packageManager = context.packageManager
            if (packageManager == null) {
                Log.w("ComponentDiscovery", "Context has no PackageManager.")
            } else {
                // Without GET_META_DATA, metaData would be null.
                val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                    ComponentName(context, MlKitComponentDiscoveryService::class.java), PackageManager.GET_META_DATA
                )
                if (serviceInfo == null) {
                    Log.w(
                        "ComponentDiscovery",
                        MlKitComponentDiscoveryService::class.java.toString() + " has no service info."
                    )
                } else {
                    bundle = serviceInfo.metaData
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w("ComponentDiscovery", "Application info not found.")
        }
        val componentRegistrars: List<String>
        if (bundle == null) {
            Log.w("ComponentDiscovery", "Could not retrieve metadata, returning empty list of registrars.")
            componentRegistrars = Collections.emptyList()
        } else {
            val names = ArrayList<String>()
            componentRegistrars = names
            // A key counts only if its value equals the registrar marker string and it starts with
            // the prefix; the key com.google.firebase.components:com.example.Reg with that value
            // yields com.example.Reg, because the prefix is 31 characters long.
            for (key in bundle.keySet()) {
                if ("com.google.firebase.components.ComponentRegistrar" == bundle.get(key)
                    && key.startsWith("com.google.firebase.components:")
                ) {
                    // Strip the "com.google.firebase.components:" prefix.
                    names.add(key.substring(31))
                }
            }
        }
        for (name in componentRegistrars) {
            registrars.add(RegistrarEntry(4, name))
        }
        return registrars
    }

    fun reset() {
        ((target as TaskHolder).value as SettableResult).complete(null)
    }

    companion object {
        /**
         * Returns null for a null image; otherwise it pairs the image with its width and height as
         * a Size and with a CaptureImageInfo built from an empty tag set and the image's own
         * timestamp, with no capture result attached.
         */
        fun wrapImage(image: CameraImage?): SizedImageWrapper? {
            return if (image == null) {
                null
            } else SizedImageWrapper(
                image,
                Size(image.getWidth(), image.getHeight()),
                CaptureImageInfo(TimestampedCaptureResult(null, CaptureTags.empty, image.getImageInfo().getTimestamp()))
            )
        }
    }

    /** Verifies if the resolved feature group is supported or not and returns it.  */
    public fun resolveFeatureGroupByPriority(
        featureGroup: FeatureGroupRequest,
        optionalFeatures: ArrayList<Any?>,
        index: Int,
        selectedOptionalFeatures: List<Any?>
    ): FeatureGroupResult {
        // Checking to see if we've reached the end of the optionalFeatures array.
        if (index >= optionalFeatures.size) {
            // Base case: every optional feature has been either taken or skipped. Required
            // features go in before the selected optional ones, and the LinkedHashSet keeps that
            // order while dropping duplicates.
            val requiredFeatures = featureGroup.requiredFeatures as Set<*>
            val resolvedFeatureSet = LinkedHashSet<Any?>(
                CollectionSizing.capacityFor(requiredFeatures.size + selectedOptionalFeatures.size)
            )
            resolvedFeatureSet.addAll(requiredFeatures)

            // Add all the other selectedOptionalFeatures to resolvedFeatureSet.
            resolvedFeatureSet.addAll(selectedOptionalFeatures)

            CameraLogger.debug(
                "DefaultFeatureGroupResolver",
                "getFeatureListResolvedByPriority: features = " + resolvedFeatureSet + ", useCases = " + (featureGroup.useCases as List<*>?)
            )
            // The target must be the camera info source that the support check runs against.
            val cameraInfo = target as CameraInfoSource
            val resolvedGroup = FlutterPlatformBridge(0, resolvedFeatureSet)
            for (feature in resolvedFeatureSet) {
                feature as CameraFeature
            }
            // Will check if the resolvedFeatureSet is supported by the currently
            // selected camera device for the provided UseCases.
            try {
                // Either exception from the check is logged and turned into
                // FeatureGroupUnsupported, which makes the caller try the next smaller set.
                FeatureGroupChecker.verify(cameraInfo, featureGroup, resolvedGroup)
            } catch (e: IllegalArgumentException) {
                CameraLogger.error(
                    "CameraInfoInternal",
                    "CameraInfoInternal.isResolvedFeatureGroupSupported failed",
                    e
                )
                return FeatureGroupUnsupported.instance
            } catch (e: CameraInfoAccessException) {
                CameraLogger.error(
                    "CameraInfoInternal",
                    "CameraInfoInternal.isResolvedFeatureGroupSupported failed",
                    e
                )
                return FeatureGroupUnsupported.instance
            }
            // The supported result wraps a second kind 0 instance over the same set.
            return FeatureGroupSupported(FlutterPlatformBridge(0, resolvedFeatureSet))
        }

        // Will recursively check every combination of the optionalFeatures to see
        // if each is supported, highest priority to lowest priority.

        // Will begin by testing if the highest priority feature is supported on the current
        // device or not.
        val nextIndex = index + 1
        // With optional features [A, B] and none selected, the sets tried on top of the required
        // ones are {A, B}, {A}, {B} and then {}, stopping at the first supported one, so
        // higher-priority features are kept whenever possible; n optional features can need up to
        // 2^n checks.
        val highestPriorityOptionalFeature: Any? = optionalFeatures[index]
        // A new list is built so the caller's selectedOptionalFeatures stays unchanged for the
        // branch below that skips this feature.
        val highestPriorityTestFeatures: MutableList<Any?> = ArrayList<Any?>(selectedOptionalFeatures.size + 1)
        highestPriorityTestFeatures.addAll(selectedOptionalFeatures)
        highestPriorityTestFeatures.add(highestPriorityOptionalFeature)
        val highestPriorityFeaturesVerified: FeatureGroupResult =
            resolveFeatureGroupByPriority(featureGroup, optionalFeatures, nextIndex, highestPriorityTestFeatures)
        if (highestPriorityFeaturesVerified is FeatureGroupSupported) {
            return highestPriorityFeaturesVerified
        }

        // The highest priority features do not appear to be supported. Will check to see
        // if we can use the rest of the features.
        return resolveFeatureGroupByPriority(featureGroup, optionalFeatures, nextIndex, selectedOptionalFeatures)
    }

    /**
     * Looks the key up as a string resource of the app's package, in the given language when one
     * is passed, and returns null when no such resource exists.
     */
    public fun getLocalizedString(key: String, localeLanguage: String?): String? {
        val context: Context = (target as LocalizationHelper).context
        var localizedContext: Context = context
        if (localeLanguage != null) {
            val locale: Locale = LocalizationHelper.localeFromString(localeLanguage)
            // The configuration is copied, so setting the locale leaves the app's own resources
            // untouched; createConfigurationContext returns a separate context for that locale.
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            localizedContext = context.createConfigurationContext(config)
        }
        val packageName = context.packageName
        // getIdentifier returns 0 when no string resource matches, and that becomes a null result.
        val resourceId: Int = localizedContext.resources.getIdentifier(key, "string", packageName)
        return if (resourceId != 0) {
            localizedContext.resources.getString(resourceId)
        } else null
    }

    /**
     * Requests a buy intent from the billing service over a raw Binder transaction and launches
     * the IntentSender of the returned PendingIntent; a non-empty dynamic price token is refused
     * here with PurchaseError(5).
     */
    @Throws(RemoteException::class)
    fun startPurchase(call: PurchaseCall, service: BillingService, fallback: PurchaseFallback) {

        val params = call.params as PurchaseParams
        val activity = (call.callback as PurchaseResultSender).activity

        val dynamicPriceToken = params.dynamicPriceToken
        if (dynamicPriceToken != null && dynamicPriceToken.length != 0) {
            PaymentActivity.Companion
            PurchaseResultSender(activity, 3).deliver(PurchaseError(5))
            return
        }

        val purchaseRequest = call.request as SkuRequest
        val packageName = (target as Activity).packageName
        val skuId = params.sku
        val skuType = purchaseRequest.skuType()
        val developerPayload = params.developerPayload
        val proxy = service as BillingServiceProxy

        // Both parcels come from the Parcel pool and are recycled in the finally block, so they
        // are returned even when transact or readException throws.
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        var buyBundle: Bundle? = null
        var response: Bundle?
        try {
            // The writes must follow the order the remote side reads them: the interface token,
            // the int 3, then package name, SKU, SKU type and developer payload.
            data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService")
            data.writeInt(3)
            data.writeString(packageName)
            data.writeString(skuId)
            data.writeString(skuType)
            data.writeString(developerPayload)
            if (!proxy.remote.transact(3, data, reply, 0)) {
                BillingServiceStub.marker
            }
            // readException rethrows any remote exception written into the reply; only after that
            // is the flag read, where a nonzero value means a Bundle follows.
            reply.readException()
            val hasResult = reply.readInt()
            response = if (hasResult != 0) {
                Bundle.CREATOR.createFromParcel(reply)
            } else {
                null
            }
        } finally {
            reply.recycle()
            data.recycle()
        }

        if (response != null) {
            // Any RESPONSE_CODE other than 0, including a missing key whose null value is not
            // equal to 0, delivers PurchaseError(6) and stops the flow by clearing response.
            if (response.get("RESPONSE_CODE") != 0) {
                PaymentActivity.Companion
                PurchaseResultSender(activity, 3).deliver(PurchaseError(6))
                response = null
            }
        } else {
            response = null
        }

        if (response != null) {
            // A response without BUY_INTENT runs the fallback instead of launching anything.
            if (response.getParcelable<Parcelable>("BUY_INTENT") != null) {
                buyBundle = response
            } else {
                fallback.run()
            }
            if (buyBundle != null) {
                val pendingIntent = buyBundle.getParcelable<PendingIntent>("BUY_INTENT")
                if (pendingIntent != null) {
                    val launcher = call.senderLauncher as ResultLauncher
                    val intentSender = pendingIntent.intentSender
                    launcher.launch(intentSender)
                }
            }
        }
    }

    /**
     * Same flow as startPurchase but with transaction code 6, and BUY_INTENT is read as an Intent
     * and handed to the purchase's intent launcher.
     */
    @Throws(RemoteException::class)
    fun startSubscriptionPurchase(purchase: PurchaseCall, service: BillingService, fallback: PurchaseFallback) {

        val params = purchase.params as PurchaseParams
        val activity = (purchase.callback as PurchaseResultSender).activity

        val dynamicPriceToken = params.dynamicPriceToken
        if (dynamicPriceToken != null && dynamicPriceToken.length != 0) {
            PaymentActivity.Companion
            PurchaseResultSender(activity, 3).deliver(PurchaseError(5))
            return
        }

        val purchaseRequest = purchase.request as SkuRequest
        val packageName = (target as Activity).packageName
        val skuId = params.sku
        val skuType = purchaseRequest.skuType()
        val developerPayload = params.developerPayload
        val proxy = service as BillingServiceProxy

        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        var buyBundle: Bundle? = null
        var response: Bundle?
        try {
            data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService")
            data.writeInt(3)
            data.writeString(packageName)
            data.writeString(skuId)
            data.writeString(skuType)
            data.writeString(developerPayload)
            if (!proxy.remote.transact(6, data, reply, 0)) {
                BillingServiceStub.marker
            }
            reply.readException()
            val hasResult = reply.readInt()
            response = if (hasResult != 0) {
                Bundle.CREATOR.createFromParcel(reply)
            } else {
                null
            }
        } finally {
            reply.recycle()
            data.recycle()
        }

        if (response != null) {
            if (response.get("RESPONSE_CODE") != 0) {
                PaymentActivity.Companion
                PurchaseResultSender(activity, 3).deliver(PurchaseError(6))
                response = null
            }
        } else {
            response = null
        }

        if (response != null) {
            if (response.getParcelable<Parcelable>("BUY_INTENT") != null) {
                buyBundle = response
            } else {
                fallback.run()
            }
            if (buyBundle != null) {
                val intent = buyBundle.getParcelable<Intent>("BUY_INTENT")
                if (intent != null) {
                    (purchase.intentLauncher as ResultLauncher).launch(intent)
                }
            }
        }

    }

    /**
     * Sends the dynamic price token and the short-edge cutout flag in an extra Bundle through
     * transaction code 8; unlike the other two methods, it writes no SKU type and has no early
     * token check.
     */
    @Throws(RemoteException::class)
    fun startPurchaseWithDynamicPrice(call: PurchaseCall, service: BillingService, fallback: PurchaseFallback) {


        val params = call.params as PurchaseParams
        val options = Bundle()
        options.putString("DYNAMIC_PRICE_TOKEN", params.dynamicPriceToken)
        options.putBoolean("CUTOUT_MODE_IS_SHORT_EDGES", params.cutoutShortEdges)

        val from = call.callback as PurchaseResultSender

        val packageName = (target as Activity).packageName
        val skuId = params.sku
        val developerPayload = params.developerPayload
        val proxy = service as BillingServiceProxy

        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        var buyBundle: Bundle? = null
        var response: Bundle?
        try {
            data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService")
            data.writeInt(3)
            data.writeString(packageName)
            data.writeString(skuId)
            data.writeString(developerPayload)
            // The 1 marks that a non-null Bundle follows, which the receiver reads before
            // unparceling the Bundle.
            data.writeInt(1)
            options.writeToParcel(data, 0)
            if (!proxy.remote.transact(8, data, reply, 0)) {
                BillingServiceStub.marker
            }
            reply.readException()
            val hasResult = reply.readInt()
            response = if (hasResult != 0) {
                Bundle.CREATOR.createFromParcel(reply)
            } else {
                null
            }
        } finally {
            reply.recycle()
            data.recycle()
        }

        if (response != null) {
            if (response.get("RESPONSE_CODE") != 0) {
                val activity = from.activity
                PaymentActivity.Companion
                PurchaseResultSender(activity, 3).deliver(PurchaseError(6))
                response = null
            }
        } else {
            response = null
        }

        if (response != null) {
            if (response.getParcelable<Parcelable>("BUY_INTENT") != null) {
                buyBundle = response
            } else {
                fallback.run()
            }
            if (buyBundle != null) {
                val intent = buyBundle.getParcelable<Intent>("BUY_INTENT")
                if (intent != null) {
                    (call.intentLauncher as ResultLauncher).launch(intent)
                }
            }
        }

    }

    /**
     * Maps the camera2 key to its option through CaptureKeyOptions and stores the value at the
     * given priority in the option store that the default constructor branch creates.
     */
    fun setCaptureRequestOption(key: CaptureRequest.Key<*>, value: Any?, priority: OptionPriority) {
        val option = CaptureKeyOptions.optionFor(key)
        (target as MutableOptionStore).insertOption(option, priority, value)
    }
    
}
