/*
 * Shows the image URLs passed in the intent as horizontally swiped pages, with an "x of y" counter
 * and screen-view tracking per image. onCreate fills ImageAdapter, sets up the RecyclerView with a
 * horizontal LinearLayoutManager and a PagerSnapHelper, and scrolls to the start index. Each time
 * scrolling comes to rest, the scroll listener reads the current page through getCurrentIndex and
 * refreshes the counter and tracking. Adapter positions are mapped to image indices with toVirtual
 * and back with toPhysical. ImageViewHolder loads each URL into a PhotoView.
 */
package com.prilato.android.gamecenter.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.PagerSnapHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.Product
import com.prilato.android.gamecenter.api.retail.`object`.analyticsCategory
import com.prilato.android.gamecenter.api.retail.`object`.analyticsName
import com.prilato.android.gamecenter.kext.setImageUrl
import com.prilato.android.gamecenter.utility.TrackerUtil
import com.prilato.android.gamecenter.widget.CircularAdapter
import com.github.chrisbanes.photoview.PhotoView
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.goneIfEmpty

class ImageViewerActivity : BaseActivity() {
  companion object {
    /**
     * Intent keys read in onCreate; the product extra is used only to build tracking paths.
     */
    const val EXTRA_PRODUCT       = "product"
    const val EXTRA_IMAGE_URLS    = "imageUrls"
    const val EXTRA_START_INDEX   = "startIndex"
  }

  @BindView(layoutId = R.id.recycler_view)
  private var recyclerView:RecyclerView? = null
  @BindView(layoutId = R.id.empty_text)
  private var emptyText:TextView? = null
  @BindView(layoutId = R.id.position)
  private var position:TextView? = null
  private val snapHelper = PagerSnapHelper()
  private val imageAdapter = ImageAdapter()
  /**
   * Read lazily on first use; when absent, trackView records nothing.
   */
  private val product:Product? by lazy {
    intent?.getParcelableExtra<Product>(EXTRA_PRODUCT)
  }

  private val scrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      // Acting only once scrolling is idle means the counter and tracking run once per settled
      // page, not on every scroll step.
      if(newState == RecyclerView.SCROLL_STATE_IDLE) {
        updateCounter()
        trackView()
      }
    }
  }

  /**
   * Builds the path from the product's platform category and name, the product id and the image
   * URL, and returns without tracking when the index has no image or there is no product.
   */
  private fun trackView(index: Int = getCurrentIndex()) {
    val image = imageAdapter.images.getOrNull(index)?.url ?: return
    val product = this.product ?: return

    TrackerUtil.trackScreenView("/${product.platform.analyticsCategory()}/${product.platform.analyticsName()}/Screenshots/${product.id}/$image",this)
  }

  /**
   * Keeps the empty text in step with later full data changes; the first state is set directly in
   * onCreate, because init adds images without notifying the adapter.
   */
  private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
    override fun onChanged() {
      emptyText?.let { it.setVisible(imageAdapter.itemCount == 0) }
    }
  }

  /**
   * Takes the first visible adapter position as the current page and maps it to an image index.
   */
  private fun getCurrentIndex():Int {
    val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
    return imageAdapter.toVirtual(layoutManager.findFirstVisibleItemPosition())
  }

  @SuppressLint("SetTextI18n")
  private fun updateCounter(index: Int = getCurrentIndex()) {
    val text = getString(R.string.image_x_out_of_y_f,
            index + 1,
            imageAdapter.virtualCount)

    position!!.text = if(imageAdapter.virtualCount <= 1) null else text
    position.goneIfEmpty()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_image_viewer)
    bindViews(this)

    // A missing extra gives an empty list, so the empty text shows and no scroll is made.
    val imageUrls = intent?.getStringArrayListExtra(EXTRA_IMAGE_URLS) ?: emptyList()

    imageAdapter.init(imageUrls)
    imageAdapter.registerAdapterDataObserver(adapterDataObserver)
    emptyText!!.setVisible(imageUrls.isEmpty())

    // restore the index from instance-state, falling back to the intent's start index
    val startIndex = savedInstanceState?.getInt("index") ?: intent?.getIntExtra(EXTRA_START_INDEX,0) ?: 0

    recyclerView!!.apply {
      setHasFixedSize(true)
      layoutManager = LinearLayoutManager(this@ImageViewerActivity, LinearLayoutManager.HORIZONTAL, false)
      adapter = imageAdapter
      addOnScrollListener(scrollListener)
      // Scrolls only for a start index inside the list, converted to an adapter position first.
      if(startIndex < imageUrls.size) {
        scrollToPosition(imageAdapter.toPhysical(startIndex))
      }
    }

    snapHelper.attachToRecyclerView(recyclerView)
    // The postponed enter transition is started here only when there are images to show.
    if(imageUrls.isNotEmpty()) {
      ActivityCompat.startPostponedEnterTransition(this@ImageViewerActivity)
    }

    // Tracks only on first creation, so recreating the activity does not record another view.
    if(savedInstanceState == null) {
      trackView(0)
    }

    // Uses startIndex directly because the scroll has not been laid out yet, so reading the layout
    // manager would not reflect it.
    updateCounter(index = startIndex)
  }

  override fun onDestroy() {
    // Detaches the listener before teardown so no idle callback runs on a destroyed activity.
    recyclerView!!.removeOnScrollListener(scrollListener)
    super.onDestroy()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt("index",imageAdapter.toVirtual(getCurrentIndex()))
  }

  private class ImageAdapter : CircularAdapter<ImageViewHolder>() {
    val images = ArrayList<Image>()

    init {
      // Stable ids come from getVirtualId, which uses the image index as the id.
      setHasStableIds(true)
    }

    override val virtualCount: Int
      get() = images.size

    /**
     * Appends without clearing, so each Image keeps its position in the URL list as its index.
     */
    fun init(imageUrls:List<String>) {
      imageUrls.forEachIndexed { i, url -> images.add(Image(i, url)) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
      return ImageViewHolder(parent.inflate(R.layout.template_screenshot, false))
    }

    override fun onVirtualBind(vh: ImageViewHolder, position: Int) {
      vh.bind(images[position])
    }

    override fun getVirtualId(position: Int): Long {
      return position.toLong()
    }
  }

  private class ImageViewHolder(v:View) : RecyclerView.ViewHolder(v) {
    @BindView(layoutId = R.id.screenshot)
    val photoView:PhotoView? = null

    init {
      bindViews(v, this)
    }

    private fun animateTransition(url:String) {
      val activity = itemView.context as? Activity ?: return

      val request: RequestBuilder<Drawable> = Glide.with(activity)
              .load(url)
              .apply(RequestOptions().dontAnimate())
              .listener(TransitionListener(activity))
      request.into(photoView!!)
    }

    fun bind(image:Image) {
      // The name is built from the image index, so each page gets a distinct one; for example, the
      // third URL gets "image-2".
      ViewCompat.setTransitionName(photoView!!,"image-${image.index}")
      // From Lollipop on, Glide loads the image without its own animation and passes the result to
      // TransitionListener; older versions load it through setImageUrl.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        animateTransition(image.url!!)
      } else {
        photoView.setImageUrl(image.url)
      }
    }
  }

  /**
   * The constructor reads index then url, which is the same order writeToParcel writes them; both
   * must change together.
   */
  private class Image(val index:Int,val url:String?) : Parcelable {
    private constructor(parcel:Parcel) : this(
            parcel.readInt(),
            parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeInt(index)
      parcel.writeString(url)
    }

    override fun describeContents(): Int {
      return 0
    }

    companion object CREATOR : Parcelable.Creator<Image> {
      override fun createFromParcel(parcel:Parcel): Image {
        return Image(parcel)
      }

      override fun newArray(size: Int): Array<Image?> {
        return arrayOfNulls(size)
      }
    }
  }

}
