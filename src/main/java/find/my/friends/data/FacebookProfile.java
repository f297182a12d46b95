package find.my.friends.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The Graph "me" object of a Facebook sign-in. Field names follow its JSON keys.
 */
public final class FacebookProfile {
	@Expose
	@SerializedName("id")
	public String id;

	@Expose
	@SerializedName("name")
	public String name;

	@Expose
	@SerializedName("email")
	public String email;

	@Expose
	@SerializedName("gender")
	public String gender;

	/**
	 * Facebook sends the birthday as MM/dd/yyyy, one of the date formats of the app's Gson.
	 */
	@Expose
	@SerializedName("birthday")
	public Date birthDate;
}
