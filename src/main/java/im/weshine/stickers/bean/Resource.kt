/*
 * Resource pairs an optional payload with a load state, a message and private step and progress
 * counters. The factory functions build each state, and equals, hashCode and toString all cover
 * the same five fields.
 */
package im.weshine.stickers.bean

class Resource<out T>(
    val status: State = Resource.State.LOADING,
    val msg: String = "",
    val data: T? = null,
    private val step: Int = 0,
    private val progress: Int = 0
) {

    enum class State {
        LOADING,
        SUCCESS,
        ERROR,
    }

    companion object Factory {
        /**
         * success keeps the empty default message, error leaves data null, and loading defaults
         * progress and step to 0.
         */
        fun <T> success(data: T?) = Resource(Resource.State.SUCCESS, data = data)
        fun <T> error(msg: String) = Resource<T>(Resource.State.ERROR, msg = msg)
        fun <T> loading(progress: Int = 0, step: Int = 0, data: T? = null) = Resource(
            Resource.State.LOADING, data = data, step = step, progress = progress
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Resource<*>) return false

        if (status != other.status) return false
        if (msg != other.msg) return false
        if (data != other.data) return false
        // Because step and progress are compared, two loading snapshots that differ only in
        // progress are unequal.
        if (step != other.step) return false
        if (progress != other.progress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + msg.hashCode()
        // Null data hashes as 0, so equal instances still get matching hashes.
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + step
        result = 31 * result + progress
        return result
    }

    override fun toString(): String {
        return "Resource(status=$status, msg=$msg, data=$data, step=$step, progress=$progress)"
    }
}
