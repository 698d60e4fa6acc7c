/*
 * Keeps virtual gamepads created per owner binder and slot, merges them with InputManager's real
 * devices, and pushes device-change notices to listener binders. manage adds or removes slots and
 * links a death recipient so a dead owner's gamepads disappear. register adds a listener and
 * starts watching physical devices the first time. Each path that adds or removes devices calls
 * changed, which sends every listener the current (id, generation) list. The owner and listener
 * maps are guarded by this object's monitor.
 */
package top.drararen.blackbox.core.system

import android.hardware.input.InputManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.view.InputDevice
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.hosted.HostedGamepadLayout

object ArboxVirtualGamepads {
    private val input by lazy {
        BlackBoxCore.getContext().getSystemService(InputManager::class.java)
    }
    /**
     * Owner binder to its record, in insertion order.
     */
    private val owners = linkedMapOf<IBinder, Owner>()
    private val listeners = linkedMapOf<IBinder, IBinder.DeathRecipient>()
    /**
     * Virtual ids start at 0x60000000 and only grow; a removed device's id is not reused.
     */
    private var nextId = 0x60000000
    private var listening = false
    private val generation = InputDevice::class.java.getMethod("getGeneration")
    private val physicalListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = changed()
        override fun onInputDeviceChanged(deviceId: Int) = changed()
        override fun onInputDeviceRemoved(deviceId: Int) = changed()
    }

    /**
     * Real and virtual ids merged, deduplicated and sorted ascending.
     */
    fun ids(): IntArray =
        (input.inputDeviceIds.toList() + virtualDevices().map(InputDevice::getId))
            .distinct()
            .sorted()
            .toIntArray()

    @Synchronized
    fun device(id: Int): InputDevice? =
        owners.values.firstNotNullOfOrNull { owner -> owner.slots.values.firstOrNull { it.id == id } }

    /**
     * Answers per key code from HostedGamepadLayout alone, independent of any device.
     */
    fun hasKeys(keyCodes: IntArray): BooleanArray =
        BooleanArray(keyCodes.size) { key ->
            HostedGamepadLayout.SUPPORTED_KEYS.contains(keyCodes[key])
        }

    @Synchronized
    fun manage(arguments: Bundle): Bundle {
        val owner = requireNotNull(arguments.getBinder("owner"))
        val slot = arguments.getInt("slot", -1)
        val connected = arguments.getBoolean("connected")
        // Slots 0 to 15 name one gamepad; -1 means the whole owner and is only meaningful when
        // disconnecting.
        require(slot in 0 until 16 || slot == -1)
        val record = owners[owner]
        if (!connected) {
            if (record != null) {
                // Disconnecting slot -1 drops every slot of the owner and unlinks its death
                // recipient.
                if (slot == -1) {
                    owners.remove(owner)
                    owner.unlinkToDeath(record.death, 0)
                } else {
                    record.slots.remove(slot)
                    // Removing the last slot also drops the owner, so no empty records remain.
                    if (record.slots.isEmpty()) {
                        owners.remove(owner)
                        owner.unlinkToDeath(record.death, 0)
                    }
                }
                changed()
            }
            // Disconnecting an unknown owner returns an empty bundle and sends no notice.
            return Bundle()
        }
        // Connecting needs a real slot; -1 is rejected here.
        require(slot >= 0)
        val current = record ?: Owner(
            slots = linkedMapOf(),
            death = IBinder.DeathRecipient {
                // Inside this lambda `this` is the enclosing object, so the death callback takes
                // the same monitor as the @Synchronized methods.
                synchronized(this) {
                    owners.remove(owner)
                    changed()
                }
            },
        ).also {
            owner.linkToDeath(it.death, 0)
            owners[owner] = it
        }
        // Reconnecting an existing slot keeps its device and id; a new slot takes the next id,
        // e.g. the first ever gets 0x60000000 (1610612736).
        val device = current.slots.getOrPut(slot) {
            VirtualGamepadDevice.create(nextId++, slot).also {
                Log.i("RemoteGamepad", "Registered sandbox controller id=${it.id} name=${it.name}")
            }
        }
        changed()
        return Bundle().apply { putInt("deviceId", device.id) }
    }

    @Synchronized
    fun register(listener: IBinder) {
        // A listener that is already registered is ignored, so it gets only one death recipient.
        if (listeners.containsKey(listener)) return
        val death = IBinder.DeathRecipient {
            synchronized(this) { listeners.remove(listener) }
        }
        listener.linkToDeath(death, 0)
        listeners[listener] = death
        // The physical device listener is registered once, on the main looper, and is never
        // unregistered here.
        if (!listening) {
            input.registerInputDeviceListener(physicalListener, Handler(Looper.getMainLooper()))
            listening = true
        }
    }

    @Synchronized
    private fun virtualDevices() = owners.values.flatMap { it.slots.values }.toList()

    @Synchronized
    private fun changed() {
        // Real devices that getInputDevice returns null for are dropped before sorting.
        val devices = (
            input.inputDeviceIds.toList().mapNotNull(input::getInputDevice) + virtualDevices()
        ).sortedBy { it.id }
        // Flattened (id, generation) pairs for every known device
        val payload = devices.flatMap { listOf(it.id, generation.invoke(it) as Int) }.toIntArray()
        // Iterates a copy because a failed send removes the listener mid-loop; e.g. devices 3
        // (generation 5) and 0x60000000 (generation g) give payload [3, 5, 1610612736, g].
        listeners.keys.toList().forEach { listener ->
            val data = Parcel.obtain()
            try {
                data.writeInterfaceToken("android.hardware.input.IInputDevicesChangedListener")
                data.writeIntArray(payload)
                // One-way call with transaction code 1 and no reply parcel; a RemoteException
                // removes that listener.
                listener.transact(1, data, null, IBinder.FLAG_ONEWAY)
            } catch (e: RemoteException) {
                listeners.remove(listener)
            } finally {
                data.recycle()
            }
        }
    }

    /**
     * Slots are keyed by slot index; the death recipient is kept so it can be unlinked on
     * disconnect.
     */
    data class Owner(
        val slots: MutableMap<Int, InputDevice>,
        val death: IBinder.DeathRecipient,
    )
}
