// Stand-in for the posting SDK's artist model (outside code).
package model;

public final class Artist implements Item {

    public String userId;
    public String userName;
    public String description;
    public String profileImageUrl;
    public int postCount;
    public int repostCount;
    public int repostedCount;
    public int favoritedCount;
    public int followerCount;
    public int followingCount;

    @Override
    public Artist copy() {
        Artist a = new Artist();
        a.userId = userId;
        a.userName = userName;
        a.description = description;
        a.profileImageUrl = profileImageUrl;
        a.postCount = postCount;
        a.repostCount = repostCount;
        a.repostedCount = repostedCount;
        a.favoritedCount = favoritedCount;
        a.followerCount = followerCount;
        a.followingCount = followingCount;
        return a;
    }
}
