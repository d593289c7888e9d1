package app.delegate

import accessibility.AccessibilityCommand
import accessibility.NodeInfo
import accessibility.NodeProviderApi26
import accessibility.NodeProviderLegacy

import analytics.EventReceiver

import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.BadParcelableException
import android.os.Build
import android.os.Bundle
import android.os.NetworkOnMainThreadException
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.util.Pair
import android.view.ContentInfo
import android.view.View

import androidx.fragment.app.G_2
import androidx.fragment.app.J_2
import androidx.fragment.app.K_2
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.work.impl.WorkDatabase

import binder.TaskResultBinder

import callbacks.OnErrorCallback

import checks.Checks

import client.ServiceClient

import com.google.android.gms.ads.internal.client.hsdp.HsdpDeepLinkServiceWrapper
import com.google.android.gms.internal.ads.Ge
import com.google.android.gms.internal.ads.Ju
import com.google.android.gms.internal.measurement.d0_2
import com.google.android.gms.internal.measurement.f0_2
import com.google.android.gms.internal.measurement.n0_2
import com.google.android.material.behavior.SwipeDismissBehavior

import compat.ActivityDelegate
import compat.PanelState

import components.ComponentFactory
import components.ComponentSource

import connector.EventConnectorImpl

import coroutine.PendingContinuation

import crash.CrashController

import deeplink.DeepLinkRequest

import enumutil.EnumOrdinals

import factories.CombinedFactory

import factory.InstanceProvider

import fetch.FetchCallback
import fetch.FetchHandler

import futures.FutureCompleter
import futures.FutureResolver

import holder.ValueHolder

import inject.ValueProvider

import keyproto.KeyDataProto
import keyproto.OutputPrefix

import listeners.OnEventListener

import menu.CascadingPopup
import menu.MenuEntry
import menu.MenuPresenterCallback
import menu.MenuTree
import menu.ShownMenu

import owner.DelegateOwner

import params.RequestParams

import popup.ItemHoverListener

import prefs.PreferenceEntry

import profile.DiagnosticsCallback

import provider.LazyProvider

import remote.BaseProxy
import remote.ParcelCodec
import remote.RemoteClient
import remote.RemoteResultBinder
import remote.RemoteStub

import remotecall.RemoteCall

import remoteservice.ParcelMarker
import remoteservice.ServiceClientImpl
import remoteservice.ServiceProxy

import request.ServiceRequest

import result.ResultListener

import runnables.DeferredRunnable

import runtime.EventTransportFactoryImpl
import runtime.NoOpScheduleCallback

import sessions.SessionEvent

import settings.AppSettings

import singleton.Memoizer

import storage.ContextDirs

import target.DelegateTarget

import tasks.CanceledListener
import tasks.CompleteListener
import tasks.FailureListener
import tasks.PendingTask
import tasks.SuccessListener
import tasks.TaskContinuation
import tasks.TaskImpl
import tasks.TaskSource

import transformers.PayloadTransformer

import transport.EventPriority
import transport.EventTransportFactory
import transport.PayloadEncoding
import transport.TransportEvent

import viewcompat.ContentInfoBuilder
import viewcompat.ContentInfoHelper
import viewcompat.ContentInfoHolder
import viewcompat.LayoutDirectionApi
import viewcompat.ViewState

import wrap.ObjectWrapper

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.util.ArrayDeque
import java.util.Objects
import java.util.concurrent.CountDownLatch

/**
 * Multi-purpose callback: [kind] selects the role it plays and [delegate] holds
 * the object that role works on.
 */
class TaggedDelegate(@JvmField val kind: Int, @JvmField var delegate: Any?) :
    DiagnosticsCallback,
    RemoteCall,
    InstanceProvider,
    ContentInfoBuilder,
    ValueProvider,
    AccessibilityCommand,
    FetchCallback,
    CompleteListener,
    ResultListener,
    SuccessListener,
    FailureListener,
    CanceledListener,
    FutureResolver,
    MenuPresenterCallback,
    EventReceiver,
    ItemHoverListener,
    TaskContinuation {
    /**
     * Kind 8 holds a ContentInfo.Builder, which build, setExtras, setLinkUri and setFlags cast the
     * delegate to.
     */
    constructor(clip: ClipData, flags: Int) : this(8, ContentInfoHelper.createBuilder(clip, flags))
    /**
     * flag is ignored and the delegate starts as null.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null)
    constructor(owner: DelegateOwner, target: DelegateTarget, kind: Int) : this(kind, target)
    /**
     * Here kind equals flags, and the delegate type follows from it. Any unlisted value gets the
     * ArrayDeque<Long> scope stack used by checkStackEmpty, expectScope and peekScope.
     */
    constructor(flags: Int) : this(flags, null) {
        delegate = when (flags) {
            10 -> {
                if (Build.VERSION.SDK_INT >= 26) {
                    // API 26 and up get NodeProviderApi26. Older releases get NodeProviderLegacy,
                    // and both are handed this instance.
                    NodeProviderApi26(this)
                } else {
                    NodeProviderLegacy(this)
                }
            }

            16 -> TaggedDelegate(17)
            17 -> TaskImpl()

            // One count: the first of onSuccess, onFailure or onCanceled releases waiters. Later
            // countDown calls have no further effect.
            22 -> CountDownLatch(1)

            else -> ArrayDeque<Long>(16)
        }
    }

    constructor(firstTask: ComponentSource) : this(1, null) {
        // Every provider below shares d, and each later one takes earlier ones as input, so this
        // order is required.
        val d = ValueHolder(1, firstTask)
        val baseProvider = Memoizer.memoize(ComponentFactory(d, 1))
        val wrappedProvider = Memoizer.memoize(Ge(d, 1, baseProvider))
        val secondaryProvider = Memoizer.memoize(ComponentFactory(d, 0))
        val combinedProvider = Memoizer.memoize(CombinedFactory(2, wrappedProvider, secondaryProvider, d))
        delegate = Memoizer.memoize(ObjectWrapper(1, combinedProvider))
    }

    constructor(instance: HsdpDeepLinkServiceWrapper?, request: DeepLinkRequest) : this(13, request) {
        // Throws NullPointerException for a null instance even though the type allows null. The
        // instance is not stored.
        Objects.requireNonNull(instance)
    }

    constructor(
        threadFactory: OnErrorCallback,
    ) : this(23, threadFactory)

    constructor(context: Context) : this(20, null) {
        val prefs = context.getSharedPreferences("com.google.android.gms.appid", 0)
        delegate = prefs
        val noBackupDir = ContextDirs.noBackupDir(context)
        val file = File(noBackupDir, "com.google.android.gms.appid-no-backup")
        // Android backup does not restore the no-backup dir. A missing marker file alongside
        // non-empty prefs therefore means the prefs were restored, and they are cleared.
        if (!file.exists()) {
            try {
                // createNewFile is true only for the call that creates the file, so the clearing
                // runs at most once while the marker exists.
                if (file.createNewFile()) {
                    val hasPrefs = synchronized(this) {
                        prefs.all.isNotEmpty()
                    }
                    if (hasPrefs) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")

                        // commit() writes synchronously, so the prefs are empty before the
                        // constructor returns.
                        synchronized(this) { prefs.edit().clear().commit() }
                    }
                }
            } catch (e: IOException) {
                // A file error is only logged, at DEBUG, and the prefs are kept.
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    val message = e.message
                    val length = message?.length ?: 0
                    val sb = StringBuilder(length + 45)
                    sb.append("Error creating file in no backup dir: ")
                    sb.append(message)
                    Log.d("FirebaseMessaging", sb.toString())
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun createKeyset(prefix: String, value: ByteArray): TaggedDelegate {
            val kb = KeyDataProto.newBuilder()
            kb.c()
            KeyDataProto.setTypeUrl(kb.s as KeyDataProto, prefix)
            val serializedKey = com.google.crypto.tink.shaded.protobuf.h_2.g(value, 0, value.size)
            kb.c()
            KeyDataProto.setValue(kb.s as KeyDataProto, serializedKey)
            // Ordinals 0 to 3 map to the four prefix types. Any other ordinal throws.
            val outputPrefix = when (EnumOrdinals.ordinalOf(1)) {
                0 -> OutputPrefix.TINK
                1 -> OutputPrefix.LEGACY
                2 -> OutputPrefix.RAW
                3 -> OutputPrefix.CRUNCHY
                else -> throw IllegalArgumentException("Unknown output prefix type")
            }
            kb.c()
            KeyDataProto.setOutputPrefixType(kb.s as KeyDataProto, outputPrefix)
            val kt = kb.a()
            // The built key is held as kind 7.
            return TaggedDelegate(7, kt)
        }
    }

    @Throws(IOException::class)
    fun checkStackEmpty() {
        // Any unfinished scope left on the stack is an error. The message gives the stack size and
        // the top scope.
        if (!(delegate as ArrayDeque<*>).isEmpty()) {
            throw IOException("data item not completed, stackSize: ${(delegate as ArrayDeque<*>).size} scope: ${peekScope()}")
        }
    }

    @Throws(IOException::class)
    fun expectScope(expectedScope: Long) {
        val scope = peekScope()
        // Throws only when the top scope is -1 or -2 and differs from the expected one. Top 5 or
        // an empty stack passes, and expected -1 with top -2 throws.
        if (scope == expectedScope || (scope != -1L && scope != -2L)) return
        throw IOException("expected non-string scope or scope $expectedScope but found $scope")
    }

    fun peekScope(): Long {
        val deque = delegate as ArrayDeque<Long>
        // An empty stack reads as scope 0. ArrayDeque.peek returns the head, which is the most
        // recently pushed value.
        return if (deque.isEmpty()) 0L else deque.peek()!!
    }

    override fun perform(view: View): Boolean {
        if ((delegate as SwipeDismissBehavior<*>).v(view)) {
            val viewMap = ViewState.viewMap
            val isLayoutRtl = LayoutDirectionApi.getLayoutDirection(view) == 1
            val direction = (delegate as SwipeDismissBehavior<*>).e
            // Slides the view one full width. Direction 0 in RTL or 1 in LTR goes left, so width
            // 300 with direction 0 in LTR moves +300.
            val i = if ((direction == 0 && isLayoutRtl) || (direction == 1 && !isLayoutRtl)) {
                -view.width
            } else {
                view.width
            }

            view.offsetLeftAndRight(i)
            view.alpha = 0.0f

            if ((delegate as SwipeDismissBehavior<*>).b != null) {
                (delegate as SwipeDismissBehavior<*>).b!!.onDismiss(view)
            }
            // Reports true even when no dismiss listener is set.
            return true
        }
        return false
    }

    override fun onCloseMenu(item: MenuTree, expanded: Boolean) {
        val shownItem = item.getRootMenu()
        val isSubMenu = shownItem !== item
        val closedMenu = if (isSubMenu) shownItem else item
        val host = delegate as ActivityDelegate
        val panels = host.panels
        val size = panels?.size ?: 0
        var adapter: PanelState? = null
        for (i in 0 until size) {
            val candidate = panels!![i]
            if (candidate != null && candidate.menu === closedMenu) {
                adapter = candidate
                break
            }
        }
        if (adapter != null) {
            // Closing a submenu looks up the root menu's panel, reports it closed, then closes it
            // with true. A root menu passes expanded through. With no matching panel nothing
            // happens.
            if (isSubMenu) {
                host.callOnPanelClosed(adapter.featureId, adapter, shownItem)
                host.closePanel(adapter, true)
            } else {
                host.closePanel(adapter, expanded)
            }
        }
    }

    override fun build(): ContentInfoHolder {
        return ContentInfoHolder(ObjectWrapper((delegate as ContentInfo.Builder).build()))
    }

    override fun onResultReceived(resultCode: Int, diagnostics: Serializable?) {
        // Logs the profile install result and hands it on as the receiver's result code.
        val profileResult = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (resultCode == 7 ||
            resultCode == 8 ||
            resultCode == 6) {
            // For codes 6, 7 and 8, diagnostics must be a Throwable or null, or the cast throws.
            // Codes without a name log an empty message.
            Log.e("ProfileInstaller", profileResult, diagnostics as Throwable?)
        } else {
            Log.d("ProfileInstaller", profileResult)
        }
        (delegate as ProfileInstallReceiver).setResultCode(resultCode)
    }

    override fun onActivityResult(grantResults: Any?) {
        // Keys and values come from the same map in the same iteration order, so index i in both
        // refers to one permission. Granted maps to 0 and denied to -1.
        val permissionMap = grantResults as Map<String, Boolean>
        val mPermissions = permissionMap.keys.toTypedArray()
        val mGrantResults = ArrayList(permissionMap.values)
        val callbacks = IntArray(mGrantResults.size) { if (mGrantResults[it]) 0 else -1 }
        val fragmentManager: J_2 = delegate as K_2
        // Takes the oldest pending request. An empty queue only logs a warning.
        val request = fragmentManager.C.pollFirst() as G_2?
        if (request == null) {
            Log.w("FragmentManager", "No permissions were requested for $this")
        } else {
            val who = request.r
            if (fragmentManager.c.g(who) == null) {
                Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $who")
            }
        }
    }

    override fun setExtras(extras: Bundle?) {
        ContentInfoHelper.setExtras(delegate as ContentInfo.Builder, extras)
    }

    override fun onComplete(it: PendingTask) {
        val cause = it.getException()
        // An exception wins over cancellation. Cancellation is checked only when there is no
        // exception.
        if (cause == null) {
            if ((it as TaskImpl).canceled) {
                (delegate as PendingContinuation<Any?>).cancel(null)
            } else {
                (delegate as PendingContinuation<Any?>).resumeWith(Result.success(it.getResult()))
            }
        } else {
            (delegate as PendingContinuation<Any?>).resumeWith(Result.failure(cause))
        }
    }

    override fun get(): Any {
        when (kind) {
            4 -> {
                // A null package name throws rather than being returned.
                val packageName = ((delegate as ValueHolder).value as Context).packageName
                    ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
                return packageName
            }
            else -> {
                val provider = (delegate as com.google.firebase.messaging.o_2).u as LazyProvider
                Checks.checkNotNull(provider)
                return provider
            }
        }
    }

    override fun onOpenSubMenu(item: MenuTree): Boolean {
        // Only the root menu with an action bar notifies the window callback, and only while not
        // destroyed. The method returns true either way.
        if (item === item.getRootMenu() && (delegate as ActivityDelegate).hasActionBar) {
            val callback = (delegate as ActivityDelegate).window.callback
            if (callback != null && !(delegate as ActivityDelegate).destroyed) {
                callback.onMenuOpened(108, item)
            }
        }
        return true
    }

    override fun onResponse(
        url: String,
        code: Int,
        e: IOException?,
        bytes: ByteArray?,
        headers: Map<String, List<String>?>
    ) {
        (delegate as FetchHandler).handleResponse(url, code, e, bytes, headers)
    }

    override fun onDiagnosticReceived() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun setLinkUri(uri: Uri?) {
        ContentInfoHelper.setLinkUri(delegate as ContentInfo.Builder, uri)
    }

    override fun setFlags(flags: Int) {
        ContentInfoHelper.setFlags(delegate as ContentInfo.Builder, flags)
    }

    override fun onItemHoverExit(menu: MenuTree, item: MenuEntry) {
        (delegate as CascadingPopup).hoverHandler.removeCallbacksAndMessages(menu)
    }

    override fun resolve(completer: FutureCompleter): Any? {
        return (delegate as OnErrorCallback).invoke(completer)
    }

    override fun onCanceled() {
        (delegate as CountDownLatch).countDown()
    }

    override fun onFailure(p0: Exception) {
        (delegate as CountDownLatch).countDown()
    }

    override fun onSuccess(p0: Any?) {
        (delegate as CountDownLatch).countDown()
    }

    override fun onItemHoverEnter(menu: MenuTree, item: MenuEntry) {
        (delegate as CascadingPopup).hoverHandler.removeCallbacksAndMessages(null)
        var nextEvent: ShownMenu? = null
        var index = -1
        for (i in 0 until (delegate as CascadingPopup).shownMenus.size) {
            if (menu === ((delegate as CascadingPopup).shownMenus[i] as ShownMenu).menu) {
                index = i
                break
            }
        }
        // A menu not currently shown schedules nothing.
        if (index == -1) {
            return
        }
        // nextEvent stays null when the hovered menu is the last one shown.
        if (index + 1 < (delegate as CascadingPopup).shownMenus.size) {
            nextEvent = (delegate as CascadingPopup).shownMenus[index + 1] as ShownMenu
        }
        val runnable = DeferredRunnable(this, nextEvent, item, menu, 14, false)
        // Uses the uptime clock 200 ms ahead, which does not advance during deep sleep.
        val delayMs = 200L + SystemClock.uptimeMillis()
        (delegate as CascadingPopup).hoverHandler.postAtTime(runnable, menu, delayMs)
    }

    override fun onEvent(params: Bundle?) {
        (delegate as EventConnectorImpl).logEvent("clx", params, "_ae")
    }

    override fun accept(p: Any?, e: Any?) {
        when (kind) {
            3 -> {
                val binding: ServiceClient = p as ServiceClientImpl
                val callback = e as TaskSource
                val callbackBinder = TaskResultBinder(callback, 0)

                val proxy = binding.getService() as ServiceProxy

                // The order of these writes is the order the receiver reads: interface token,
                // callback binder, 1 as a non-null marker, then the request.
                val _data = Parcel.obtain()
                _data.writeInterfaceToken(proxy.descriptor)
                val marker = ParcelMarker.initMarker
                _data.writeStrongBinder(callbackBinder)
                val service = (delegate as ServiceRequest)
                _data.writeInt(1)
                service.writeToParcel(_data, 0)
                val _reply = Parcel.obtain()
                try {
                    proxy.remote.transact(1, _data, _reply, 0)
                    // Rethrows any exception sent back in the reply. The finally block recycles
                    // both parcels on every path.
                    _reply.readException()
                } finally {
                    _data.recycle()
                    _reply.recycle()
                }
            }

            else -> {
                val binding: ServiceClient = p as RemoteClient
                val callback = e as TaskSource
                val callbackBinder = RemoteResultBinder(callback, 1)

                val proxy: BaseProxy = binding.getService() as RemoteStub
                val params = delegate as RequestParams

                val _data = proxy.obtainData()
                val marker = ParcelCodec.initMarker
                _data.writeStrongBinder(callbackBinder)
                ParcelCodec.writeParcelable(_data, params)
                // One-way call: no reply parcel is read, and errors are not rethrown here.
                proxy.transactOneWay(_data, 1)
            }
        }
    }

    override fun then(settingsData: Any?): TaskImpl? {
        // Null settings only log and skip sending.
        if (settingsData as AppSettings? == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null)
            return android.support.v4.media.session.b_2.o(null)
        }

        val ads = delegate as Ju
        // prepareSend runs before the send is started, and the handled signal completes after it.
        CrashController.prepareSend(ads.t as CrashController)
        val controller = ads.t as CrashController
        controller.reportSender.send(null, controller.worker.executor)
        controller.handledSignal.complete(null)
        return android.support.v4.media.session.b_2.o(null)
    }

    fun getPendingRequest(requestCode: Int): NodeInfo? {
        return null
    }

    fun getFallbackRequest(resultCode: Int): NodeInfo? {
        return null
    }

    //region Sessions
    fun sendSessionEvent(request: SessionEvent) {
        val transportFactory = (delegate as LazyProvider).get() as EventTransportFactory
        val encoding = PayloadEncoding("json")
        val transformer = PayloadTransformer(25, this)
        (transportFactory as EventTransportFactoryImpl).getTransport(
            "FIREBASE_APPQUALITY_SESSION",
            encoding,
            transformer
        )
            .schedule(TransportEvent(request, EventPriority.DEFAULT, null), NoOpScheduleCallback(0))
    }
    //endregion

    fun nextJobSchedulerId(max: Int): Int {
        // Locks on the class, so every instance shares one sequence of ids.
        synchronized(TaggedDelegate::class.java) {
            val db = (delegate as WorkDatabase)
            db.c()
            var jobSchedulerId = 0
            try {
                jobSchedulerId = (db.j()).C("next_job_scheduler_id")?.toInt() ?: 0
                // Wraps to 0 at Int.MAX_VALUE so the stored counter never overflows. A missing key
                // reads as 0.
                val nextId = if (jobSchedulerId == Int.MAX_VALUE) 0 else jobSchedulerId + 1
                (db.j()).D(PreferenceEntry("next_job_scheduler_id", nextId))
                db.h()
            } finally {
                db.f()
            }
            // An out-of-range id is not used. The caller gets 0 and 1 is stored, so with max=100
            // and a stored 101 this call returns 0 and the next returns 1.
            return if (jobSchedulerId in 0..max) {
                jobSchedulerId
            } else {
                (delegate as WorkDatabase).j().D(PreferenceEntry("next_job_scheduler_id", 1))
                0
            }
        }
    }

    fun onExtraCommand(commandCode: Int, arg: Int, bundle: Bundle?): Boolean {
        return false
    }

    //region Events
    fun registerEventListener(listener: OnEventListener) {
        val sdk = delegate as f0_2
        val wrapper: d0_2
        // Duplicates are found by equals under the lock on sdk.e. The same listener registered
        // twice logs once and keeps the first wrapper.
        synchronized(sdk.e) {
            for (i in 0 until sdk.e.size) {
                if (listener == (sdk.e[i] as Pair<*, *>).first) {
                    Log.w(sdk.a, "OnEventListener already registered.")
                    return
                }
            }
            wrapper = d0_2(listener)
            sdk.e.add(Pair(listener, wrapper))
        }
        // If the direct call fails with one of the listed exceptions, registration falls through
        // to the call below, as the log text says. Any other exception is rethrown.
        if (sdk.h != null) {
            try {
                sdk.h.registerOnMeasurementEventListener(wrapper)
                return
            } catch (e: Exception) {
                when (e) {
                    is RemoteException,
                    is BadParcelableException,
                    is IllegalArgumentException,
                    is IllegalStateException,
                    is NetworkOnMainThreadException,
                    is NullPointerException,
                    is SecurityException,
                    is UnsupportedOperationException ->
                        Log.w(sdk.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
                    else -> throw e
                }
            }
        }
        // Also reached when sdk.h is null.
        sdk.e(n0_2(sdk, wrapper))
    }
    //endregion
}
