/*
 * Defines the API's numbered enums and the Gson adapters that map each one to and from its integer
 * id. SmiType is bound to its adapter by @JsonAdapter, and because the adapter implements both
 * JsonSerializer and JsonDeserializer, Gson uses it for reading and writing alike. Each concrete
 * adapter only hands its enum's entries and id getter to IdEnumAdapter.
 */
package widget

import android.content.Context
import androidx.annotation.StringRes
import app.R
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * The insight kind of a live match. The API sends it as its numeric id, and the worker stores it the same
 * way, because the widget reads it back through [SmiTypeSerializer].
 */
@JsonAdapter(SmiTypeDeserializer::class)
enum class SmiType(val id: Int, @StringRes private val label: Int) {
    MOMENTUM(1, R.string.smi_type_momentum),
    PRESSURE(2, R.string.smi_type_pressure),
    GOAL_THREAT(3, R.string.smi_type_goal_threat);

    /**
     * The label is resolved through the given context's resources, so the text follows that
     * context's locale.
     */
    fun text(context: Context): String = context.getString(label)

    companion object {
        // Unlike the Gson adapter, an unknown id gives null here: fromId(3) is GOAL_THREAT and
        // fromId(4) is null.
        fun fromId(id: Int): SmiType? = entries.firstOrNull { it.id == id }
    }
}

enum class OutcomeType(val id: Int) { HOME(1), DRAW(2), AWAY(3) }

enum class MarketType(val id: Int) { MATCH_RESULT(1), TOTAL_GOALS(2), BOTH_TEAMS_TO_SCORE(3) }

/**
 * Reads an API enum from its numeric id, and writes it back as that id; an unknown id fails the read
 * instead of turning into null.
 */
abstract class IdEnumAdapter<T : Any>(private val values: List<T>, private val idOf: (T) -> Int) :
    JsonDeserializer<T>, JsonSerializer<T> {
    /**
     * Searches the entries one by one: for SmiType, 2 reads as PRESSURE, while 7 throws with the
     * type and the element in the message. An element that isn't a number already fails in asInt.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T =
        values.firstOrNull { idOf(it) == json.asInt } ?: throw JsonParseException("Unknown $typeOfT id $json")

    override fun serialize(src: T, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(idOf(src))
}

class SmiTypeDeserializer : IdEnumAdapter<SmiType>(SmiType.entries, SmiType::id)

class OutcomeTypeDeserializer : IdEnumAdapter<OutcomeType>(OutcomeType.entries, OutcomeType::id)

class MarketTypeDeserializer : IdEnumAdapter<MarketType>(MarketType.entries, MarketType::id)
