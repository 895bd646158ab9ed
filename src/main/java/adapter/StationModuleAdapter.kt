package adapter

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.text.TextManager
import com.bumptech.glide.Glide
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.ModuleBean
import text.StringKey
import java.io.File
import java.math.BigDecimal

/**
 * Shows a weather station's display modules (VD201, HWS388WRF) as cards: the module's background
 * picture (or the bundled one) at its transparency, the title of its panel and the sensor's
 * temperature and humidity, in the module's text colour (rgb). The style screens preview the
 * station, or the one module being edited, through it; the station screens build it with their
 * main panel, and then it redraws the readings every five seconds until its thread is interrupted.
 */
class StationModuleAdapter(@set:JvmName("assignModules") var modules: ArrayList<ModuleBean>, private val fragment: Fragment) :
    RecyclerView.Adapter<StationModuleAdapter.ModuleHolder>() {

    /** The station's own panel; its online state gates the readings. */
    var devicePanel: DevicePanel? = null

    /** The names the HWS388WRF station screen gives modules and devicePanel. */
    var list: ArrayList<ModuleBean>
        get() = modules
        set(value) { modules = value }
    var panel: DevicePanel?
        get() = devicePanel
        set(value) { devicePanel = value }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Redraws the readings every five seconds; the station screen interrupts it when it closes. */
    val thread = object : Thread() {
        override fun run() {
            try {
                while (!isInterrupted) {
                    Thread.sleep(5000)
                    mainHandler.post { notifyDataSetChanged() }
                }
            } catch (e: InterruptedException) {
                // interrupted while sleeping: the screen is gone
            }
        }
    }

    constructor(fragment: Fragment, modules: ArrayList<ModuleBean>, devicePanel: DevicePanel) : this(modules, fragment) {
        this.devicePanel = devicePanel
        thread.start()
    }

    fun setData(modules: ArrayList<ModuleBean>) {
        this.modules = modules
        notifyDataSetChanged()
    }

    fun updateData(modules: ArrayList<ModuleBean>) = setData(modules)

    fun setModules(modules: ArrayList<ModuleBean>) = setData(modules)

    fun refresh() = notifyDataSetChanged()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModuleHolder =
        ModuleHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_station_module, parent, false))

    override fun getItemCount(): Int = modules.size

    override fun onBindViewHolder(holder: ModuleHolder, position: Int) {
        val module = modules[position]
        // A locally chosen picture shows from its file until it is uploaded; an empty background
        // is the bundled one.
        val request = Glide.with(fragment)
        when {
            module.isLocalePic && module.filePath.isNotEmpty() -> request.load(File(module.filePath))
            module.background.isNotEmpty() -> request.load(Business.IMAGE_URL + module.background)
            else -> request.load(R.mipmap.shape_bg_vd201)
        }.placeholder(R.mipmap.shape_bg_vd201).into(holder.backgroundView)
        holder.backgroundView.alpha = module.transparency / 100f

        val textColor = try {
            Color.parseColor("#" + module.rgb)
        } catch (e: IllegalArgumentException) {
            holder.titleView.currentTextColor
        }
        holder.titleView.setTextColor(textColor)
        holder.valueView.setTextColor(textColor)
        holder.titleView.text = module.panel?.getDisplayName(true)

        val subPanel = Business.getSubDevicePanel(Business.deviceList, module.mid, module.addr, module.port, 0)
        val mainPanel = devicePanel ?: Business.getMainDevicePanel(Business.deviceList, module.mid)
        val unit = if (Business.mHome?.temperatureUnit == 0) {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        // Readings show only while the station and the sensor are online, with the markers the
        // module view uses: 5000 no value, 32767 above range, -32768 below range, humidity -1.
        holder.valueView.text = if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
            val temperature = subPanel.displayTemperature
            val t = when (temperature) {
                5000.0f -> "--"
                32767.0f -> "HH"
                -32768.0f -> "LL"
                else -> BigDecimal(temperature.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
            }
            val h = if (subPanel.humidity != -1) "${subPanel.humidity}%" else "--%"
            "$t$unit  $h"
        } else {
            "--$unit  --%"
        }
    }

    class ModuleHolder(view: View) : RecyclerView.ViewHolder(view) {
        val backgroundView: ImageView = view.findViewById(R.id.ivBackground)
        val titleView: TextView = view.findViewById(R.id.tvTitle)
        val valueView: TextView = view.findViewById(R.id.tvValue)
    }
}
