package app.rx

import io.reactivex.Observable
import org.json.JSONObject

/** The stream of one text dictionary that TextManager's loaders read. */
typealias RxStream = Observable<JSONObject>
