/*
 * Forwards saves and reads of the user, homes and main devices to LocalDataStore; deleting a
 * device instead goes straight to the store's database helper.
 */
package db

import app.data.store.LocalDataStore
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.User

/** The local copies of the user, homes and devices (see LocalDataStore). */
object DbManager {

    @JvmStatic
    fun updateUser(user: User) = LocalDataStore.saveUser(user)

    @JvmStatic
    fun saveHomeList(uid: String, homes: ArrayList<Home>) = LocalDataStore.saveHomes(uid, homes)

    @JvmStatic
    fun getHomeList(uid: String): ArrayList<Home>? = LocalDataStore.getHomesByUid(uid)

    @JvmStatic
    fun updateMainDevice(device: MainDevice) = LocalDataStore.saveDevice(device)

    @JvmStatic
    fun deleteMainDevice(mid: String) {
        // The delete is skipped when dbHelper is null; the table and column names are plain
        // strings, so they must match the store's schema.
        LocalDataStore.dbHelper?.deleteWhere("MainDeviceTable", "mid", mid)
    }
}
