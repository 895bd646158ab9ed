package weather

import android.content.Context
import android.widget.ImageView
import app.text.TextManager
import com.lorrotor.homgar.R

/**
 * Shows the icon of weather code weatherId in imageView, in its day or night variant (source is the
 * screen or adapter asking). The weather art itself is not in this tree, so each variant is a
 * plain placeholder, a sun-coloured disc by day and a night-blue one by night, and the weather's
 * name (its text for the code) is the image's description.
 */
fun loadWeatherIcon(context: Context, source: Any?, imageView: ImageView, weatherId: String?, isDay: Boolean) {
    imageView.setImageResource(if (isDay) R.mipmap.img_weather_day else R.mipmap.img_weather_night)
    imageView.contentDescription = TextManager.getWeatherText(weatherId)
}
